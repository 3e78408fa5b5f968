/**
 * Runs a stage with a 4 by 4 grid of cells (events 30 to 45) that the ball clears by hitting them
 * fast enough, within each row only after the cell to its right. onInput reacts to cell hits,
 * drains and relaunch requests, while paint draws a green trail, drives the intro timer and bar,
 * launches pending balls and steps through the end screens. Clearing every cell ends the timed
 * run; after a drain, paint shows the cell count and points one at a time, then sets slotSwitch to
 * end the turn. RaceCar.cellsCleared and scoreBase carry across entries until that last step.
 */
public final class RailPuzzle extends Level
{

    public RailPuzzle(int i, PinballCanvas pinballCanvas)
    {
        super(i, pinballCanvas);
        // scoreBase is the score baseline for the end-screen points total. It is taken only while
        // it is 0, so it carries over until the end screen or startGame clears it.
        if(RaceCar.scoreBase == 0)
            RaceCar.scoreBase = RaceCar.posTicks;
    }

    /**
     * Every entry clears all 16 cells and restarts the intro timer; the greeting depends on
     * whether cells were cleared before.
     */
    public final void onEnter(boolean flag)
    {
        super.onEnter(flag);
        onReset();
        for(int j = 0; j < 16; j++)
            cleared[j] = false;

        timer = 0;
        introRunning = true;
        if(RaceCar.cellsCleared == 0)
            MessageBar.showMessage(GameUtil.getLine(70), 9, 1, 0, 1);
        else
            MessageBar.showMessage(GameUtil.getLine(76), 9, 1, 0, 1);
        MessageBar.loadInfo(24);
    }

    /**
     * Puts the ball hidden and stopped at 60, 800, with no pending launch and no trail.
     */
    public final void onReset()
    {
        setPosition(60, 800);
        RaceCar.startAnimation(0);
        RaceCar.started = false;
        pendingRail = -1;
        flashFrames = 0;
    }

    public final void onPointer(InputEvent inputevent)
    {
    }

    public final void onInput(InputEvent inputevent)
    {
        eventType = inputevent.type;
        // Scans column 3 first, bottom row first, so with cells 15 and 11 cleared and 7 not, it
        // picks column 3 and highlights cell 37. The -10 values end both loops; if every cell is
        // cleared, column 3 is used and the highlight stays.
        if(eventType == 8)
        {
            // pick the lowest column that still has an uncleared cell
            int j = 3;
            for(int k = 3; k >= 0; k--)
            {
                for(int i1 = 3; i1 >= 0; i1--)
                    if(!cleared[i1 * 4 + k])
                    {
                        j = k;
                        highlightCell = (30 + i1 * 4) + k;
                        i1 = -10;
                        k = -10;
                    }

            }

            pendingRail = j;
            tickStart = GameUtil.getElapsedTime();
            RaceCar.hidden = true;
            RaceCar.started = false;
            RaceCar.holdState = 1;
            return;
        }
        if(eventType == 6)
        {
            barHold = true;
            timer -= 10000;
            if(timer < 0)
                timer = 0;
            flashFrames = 0;
            RaceCar.hidden = true;
            if(!introRunning)
                reloadPending = true;
        }
        if(eventType == 2)
        {
            int l = 0;
            for(int j1 = 0; j1 < 16; j1++)
                if(cleared[j1])
                    l++;

            // Once per stage instance, draining with fewer than 3 cells cleared gives a free retry
            // instead of ending the stage.
            if(l < 3 && firstMiss && RaceCar.state != 4)
            {
                firstMiss = false;
                MessageBar.loadInfo(12);
                MessageBar.showMessage(GameUtil.getLine(46), 8, 0, 1025, 0);
                onReset();
                return;
            }
            MessageBar.priority = -1;
            RaceCar.frozen = true;
            SoundPlayer.notifyEvent(11, 1, true);
            RaceCar.state = 5;
            lastStageTime = GameUtil.getElapsedTime();
            // The best cell count per player is kept in playerStars.
            if(RaceCar.cellsCleared > playerStars[currentPlayer])
                playerStars[currentPlayer] = RaceCar.cellsCleared;
            return;
        }
        // events 30..45 are the sixteen grid cells
        if(eventType >= 30 && eventType <= 45)
        {
            // Hitting a cleared cell only flashes the trail.
            if(cleared[eventType - 30])
            {
                flashFrames = 7;
                lastDrawX = -1;
                return;
            }
            if(eventType != highlightCell)
                highlightCell = -1;
            // Cells clear only if either speed component exceeds 500000.
            if(RaceCar.speedX > 0x7a120 || RaceCar.speedX < -0x7a120 || RaceCar.speedY > 0x7a120 || RaceCar.speedY < -0x7a120)
            {
                int k1;
                // A cell cannot clear while its right-hand neighbour in the same row is uncleared;
                // cell 7 ends its row, so it has no such check.
                if((k1 = eventType - 30) / 4 == (k1 + 1) / 4 && !cleared[k1 + 1])
                    return;
                cleared[k1] = true;
                SoundPlayer.notifyEvent(6, 1, true);
                GameUtil.vibrate(100);
                // Columns are mirrored for the flags: cell index 5 gives 6, setting flags 12 and
                // 13.
                int i2 = 4 * (k1 / 4) + (3 - k1 % 4);
                setFlag(i2 * 2, true);
                setFlag(i2 * 2 + 1, true);
                flashFrames = 7;
                lastDrawX = -1;
                RaceCar.cellsCleared++;
                // Points grow with every second cell: the first clear gives 0, the second and
                // third 9170, the fourth 18340.
                RaceCar.posTicks += 9170 * (RaceCar.cellsCleared / 2);
                barHold = true;
                timer -= 5000;
                if(timer < 0)
                    timer = 0;
                int l1 = 0;
                for(int j2 = 0; j2 < 16; j2++)
                    if(!cleared[j2])
                        l1++;

                if(l1 > 0)
                {
                    MessageBar.showMessage((new StringBuffer()).append(l1).append(GameUtil.getLine(66)).toString(), 6, 0, 1015, 0);
                    return;
                }
                // In replay mode, finishing the grid only shows the message. Otherwise it also
                // sets slot flag 7, bumps gridsCleared and adds 2000000.
                if(loadMode == 2)
                {
                    MessageBar.showMessage(GameUtil.getLine(37), 10, 1, 0, 1);
                } else
                {
                    GameUtil.slotFlags[currentPlayer][7] = true;
                    RaceCar.gridsCleared++;
                    MessageBar.showMessage(GameUtil.getLine(37).concat(GameUtil.getLine(60)), 10, 1, 0, 1);
                    RaceCar.posTicks += 2000000;
                }
                MessageBar.loadInfo(22);
                introRunning = false;
            }
        }
    }

    public final void paint(boolean flag, boolean flag1)
    {
        GameUtil.getElapsedTime();
        if(flashFrames > 0)
        {
            gameCanvas.tileGraphics.setClip(0, 0, gameCanvas.mapWidth, gameCanvas.mapBottomPadding);
            gameCanvas.tileGraphics.setColor(0, 125 + flashFrames * 15, 0);
            // Converts the ball's fixed-point position to map image pixels; the square is 1 +
            // flashFrames / 2 pixels, 4 at the start of a flash.
            int j = GameUtil.fromFixed(GameUtil.fixedDiv(RaceCar.posX, RaceCar.sound.mapScaleX));
            int k = GameUtil.fromFixed(GameUtil.fixedDiv(RaceCar.posY, RaceCar.sound.mapScaleY));
            int i1 = 1 + flashFrames / 2;
            int j1 = j - i1 / 2;
            int k1 = k - i1 / 2;
            // With a previous point, three more squares at its quarter points join it to the new
            // one.
            if(lastDrawX != -1)
            {
                for(int l1 = 1; l1 < 4; l1++)
                    gameCanvas.tileGraphics.fillRect(j1 + l1 * (lastDrawX - j1) / 4, k1 + l1 * (lastDrawY - k1) / 4, i1, i1);

            }
            gameCanvas.tileGraphics.fillRect(j1, k1, i1, i1);
            flashFrames--;
            lastDrawX = j1;
            lastDrawY = k1;
        }
        if(RaceCar.state == 5)
        {
            int i = 0;
            // Key bit 1 jumps stageBonus to 5, ending the end screens on this frame.
            if((PinballCanvas.keysDown & 1) > 0)
            {
                i = 1;
                stageBonus = 5;
            }
            if(GameUtil.getElapsedTime() > lastStageTime + 1500L || i != 0)
            {
                RaceCar.speedX = 0;
                RaceCar.started = false;
                RaceCar.hidden = true;
                if(stageBonus == 0 && loadMode == 2)
                    SoundPlayer.notifyEvent(2, 1, true);
                // End steps 0 and 1 show the cell count, steps 2 and 3 the points since scoreBase
                // (skipped in replay), and later steps end the turn.
                if(stageBonus < 2)
                    MessageBar.showMessage((new StringBuffer()).append(RaceCar.cellsCleared).append(" ").append(GameUtil.getLine(75)).toString(), 11, 0, 500, 0);
                else
                if(stageBonus < 4 && loadMode != 2)
                    MessageBar.showMessage(MessageBar.formatNumber(RaceCar.posTicks - RaceCar.scoreBase).concat(GameUtil.getLine(121)), 12, 0, 500, 0);
                else
                {
                    slotSwitch = true;
                    RaceCar.cellsCleared = 0;
                    RaceCar.scoreBase = 0;
                }
                stageBonus++;
                lastStageTime += 1500L;
            }
            return;
        }
        int j2 = 164;
        if(introRunning)
        {
            int i2;
            // Progress is timer / 750 and timer grows 30 per frame, so 100 is reached after 2500
            // frames unless hits pull it back.
            if((i2 = timer / 750) < 0)
                i2 = 0;
            if(i2 >= 100)
            {
                i2 = 100;
                MessageBar.showMessage(GameUtil.getLine(69), 20, 0, 1999, 0);
                MessageBar.loadInfo(23);
                introRunning = false;
                RaceCar.state = 4;
            }
            // The progress message repeats every frame while progress sits on a multiple of 5.
            if(i2 > 0 && i2 % 5 == 0)
                MessageBar.showMessage((new StringBuffer()).append(GameUtil.getLine(68)).append(i2).toString(), 6, 0, 1020, 0);
            // The bar target runs from 164 at 0 progress to 124 at 100, e.g. 144 at 50.
            j2 = 124 + ((100 - i2) * 40) / 100;
            timer += 30;
        }
        if(j2 != barHeight)
        {
            // While barHold is set, the bar heads for 164, and the hold drops once it gets there.
            if(barHold)
            {
                if(barHeight == 164)
                    barHold = false;
                j2 = 164;
            }
            if(j2 > barHeight)
                barHeight++;
            if(j2 < barHeight)
                barHeight--;
        }
        if(pendingRail >= 0)
        {
            // For one second after event 8 the ball stays hidden and drifts up by 500000 per frame.
            // It is then launched leftwards from the chosen rail's start.
            if(GameUtil.getElapsedTime() > tickStart + 1000L)
            {
                RaceCar.speedY = 0;
                RaceCar.speedX = -1850000 - 50000 * GameUtil.nextRandom();
                RaceCar.posX = railLeftValues[pendingRail];
                RaceCar.posY = railRightValues[pendingRail];
                pendingRail = -1;
                RaceCar.hidden = false;
                RaceCar.started = true;
                RaceCar.holdState = 0;
                return;
            }
            RaceCar.hidden = true;
            RaceCar.started = false;
            RaceCar.posY -= 500000;
        }
    }

    public final boolean acceptsEvent(InputEvent inputevent)
    {
        // The highlighted cell is refused, as is the drain event; other cells count only while
        // uncleared, and every other event is accepted.
        if(inputevent.type == highlightCell)
            return false;
        if(inputevent.type >= 30 && inputevent.type <= 45)
        {
            if(!cleared[inputevent.type - 30])
                return true;
            return false;
        }
        if(inputevent.type == 2)
            return false;
        return true;
    }

    /**
     * Indexed row * 4 + column.
     */
    private boolean cleared[] = new boolean[16];
    private int timer;
    private boolean introRunning;
    private boolean firstMiss = true;
    private int stageBonus;
    private long tickStart;
    private int lastDrawX;
    private int lastDrawY;
    /**
     * Bar height, moved one step per frame between 124 and 164.
     */
    private int barHeight = 164;
    private boolean barHold;
    private int flashFrames;
    /**
     * Rail chosen by event 8, or -1 when no launch is waiting.
     */
    private int pendingRail = -1;
    private int highlightCell = -1;
    /**
     * Launch x and y per rail, in fixed point, used by paint.
     */
    private int railLeftValues[] = {
        48627712, 47710208, 46530560, 45350912
    };
    private int railRightValues[] = {
        12058624, 16515072, 20840448, 25296896
    };

}
