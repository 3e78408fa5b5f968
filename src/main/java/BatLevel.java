import javax.microedition.lcdui.Graphics;

/**
 * Table 1. Bats hang at fixed places on the map; the ball hits one by passing over it, which
 * counts in RaceCar.batsHit and strikes a bolt from the bat to the ball. The drain starts the end
 * tally, which keeps the best count as Level.playerCoins and hands play back.
 */
public final class BatLevel extends Level
{

    public BatLevel(int i, PinballCanvas pinballCanvas)
    {
        super(i, pinballCanvas);
        // The bat count starts afresh on every visit, while RaceCar.scoreBase keeps the score at
        // which the visit began. The tally later shows posTicks minus scoreBase, and only the end
        // of the tally clears scoreBase.
        RaceCar.batsHit = 0;
        if(RaceCar.scoreBase == 0)
            RaceCar.scoreBase = RaceCar.posTicks;
    }

    public final void onEnter(boolean flag)
    {
        super.onEnter(flag);
        onReset();
        MessageBar.showMessage(GameUtil.getLine(56), 9, 1, 0, 1);
        MessageBar.loadInfo(25);
    }

    public final void onReset()
    {
        setPosition(275, 340);
        RaceCar.startAnimation(0);
        RaceCar.started = false;
    }

    public final void onInput(InputEvent inputevent)
    {
        eventType = inputevent.type;
        // Type 2 starts the tally once; state 5 stops a second one from starting it again. The
        // player's best count is replaced only by a higher one.
        if(eventType == 2 && RaceCar.state != 5)
        {
            MessageBar.priority = -1;
            RaceCar.frozen = true;
            SoundPlayer.notifyEvent(11, 1, true);
            RaceCar.state = 5;
            lastStageTime = GameUtil.getElapsedTime();
            if(RaceCar.batsHit > playerCoins[currentPlayer])
                playerCoins[currentPlayer] = RaceCar.batsHit;
        }
    }

    public final void paint(boolean flag, boolean flag1)
    {
        super.paint(flag, flag1);
        if(RaceCar.state != 5)
            return;
        // Key bit 1 sets tallyStep to 5, so the block below goes straight to the end branch and
        // hands play back at once.
        boolean skip = (PinballCanvas.keysDown & 1) > 0;
        if(skip)
            tallyStep = 5;
        // One step every 1500 ms: the count, then the score (not when played alone), then the end.
        if(GameUtil.getElapsedTime() > lastStageTime + 1500L || skip)
        {
            RaceCar.speedX = 0;
            RaceCar.started = false;
            RaceCar.hidden = true;
            // Steps 0 and 1 show the count, steps 2 and 3 the score, and step 4 ends the tally.
            // With loadMode 2 the score is skipped, so step 2 already ends it.
            if(tallyStep < 2)
                MessageBar.showMessage((new StringBuffer()).append(RaceCar.batsHit).append(" ").append(GameUtil.getLine(119)).toString(), 11, 0, 500, 0);
            else if(tallyStep < 4 && loadMode != 2)
                MessageBar.showMessage(MessageBar.formatNumber(RaceCar.posTicks - RaceCar.scoreBase).concat(GameUtil.getLine(121)), 12, 0, 500, 0);
            else
            {
                slotSwitch = true;
                RaceCar.batsHit = 0;
                RaceCar.scoreBase = 0;
            }
            tallyStep++;
            // The step time moves on by 1500 ms, not to the current time, so the steps keep a
            // fixed beat even when a frame comes late. At most one step is taken per paint.
            lastStageTime += 1500L;
        }
    }

    public final boolean acceptsEvent(InputEvent inputevent)
    {
        return inputevent.type != 2;
    }

    /**
     * Draws every bat that is up, as drawSprites draws its records, and hits the ones under the
     * ball's box (map pixels). A hit bat is down for 3000 ms.
     */
    public final void drawAndHit(int x, int y, int width, int height)
    {
        long time = GameUtil.getElapsedTime();
        for(int i = 0; i < BATS.length; i += 6)
        {
            int bat = i / 6;
            if(downUntil[bat] > time)
                continue;
            // Box overlap in map pixels: the bat's width and height come from record fields 4 and
            // 5. A hidden ball, or one in the tally, hits nothing.
            if(BATS[i] + BATS[i + 4] > x && BATS[i] < x + width && BATS[i + 1] + BATS[i + 5] > y && BATS[i + 1] < y + height && !RaceCar.hidden && RaceCar.state != 5)
            {
                downUntil[bat] = time + 3000L;
                RaceCar.batsHit++;
                // Each bat adds 7530 to the score, but not when the table is played alone.
                if(loadMode != 2)
                    RaceCar.posTicks += 7530;
                SoundPlayer.notifyEvent(10, 1, false);
                GameUtil.vibrate(100);
                // The bolt runs from the bat's centre to the ball's centre. For the first bat that
                // is 20 + 8/2 = 24 and 18 + 6/2 = 21.
                boltX = BATS[i] + BATS[i + 4] / 2;
                boltY = BATS[i + 1] + BATS[i + 5] / 2;
                ballX = x + width / 2;
                ballY = y + height / 2;
                boltFrames = 8;
                active = true;
                continue;
            }
            // Map pixels become screen pixels by adding the canvas's map offset.
            int screenX = PinballCanvas.mapOffsetX + BATS[i];
            int screenY = PinballCanvas.mapOffsetY + BATS[i + 1];
            PinballCanvas.screenGraphics.setClip(screenX, screenY, BATS[i + 4], BATS[i + 5]);
            // The clip is the bat's size and the whole sheet is shifted by the source x and y, so
            // only that bat's cell of the sheet shows.
            PinballCanvas.screenGraphics.drawImage(gameCanvas.spriteSheet, screenX - BATS[i + 2], screenY - BATS[i + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The bolt of the last hit, drawn over the map below the message bar while active.
     */
    public final void paintOverlay()
    {
        PinballCanvas.screenGraphics.setClip(0, MessageBar.barHeight, PinballCanvas.screenWidth, PinballCanvas.screenHeight);
        GameUtil.drawJaggedLine(boltX, boltY, ballX, ballY, 8);
        // The bolt lasts 8 paints from a hit; a new hit restarts the count.
        if(--boltFrames <= 0)
            active = false;
    }

    /**
     * Records of 6 ints, as staticSprites: map x, map y, source x, source y, width, height.
     */
    private static final int BATS[] = {
        20, 18, 0, 40, 8, 6,
        50, 12, 8, 40, 8, 6,
        82, 18, 16, 40, 8, 6,
        30, 42, 24, 40, 8, 6,
        62, 38, 32, 40, 8, 6,
        86, 52, 40, 40, 8, 6
    };
    public boolean active;
    /**
     * One entry for each 6-int record of BATS, in record order.
     */
    private long downUntil[] = new long[6];
    private int tallyStep;
    private int boltFrames;
    private int boltX;
    private int boltY;
    private int ballX;
    private int ballY;
}
