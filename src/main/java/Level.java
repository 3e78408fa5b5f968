/*
 * Loads one table's map image, sprite tables, contact objects, packed grid and rails in the
 * constructor, then serves as the base renderer that RaceCar.renderer points to, with empty hooks
 * for subclasses to override. The static startGame and startReplay loops run frames and the menu,
 * change scenes through setScene, and for multiplayer games keep each player's stats in four-slot
 * arrays, copying them in and out of RaceCar with saveSlot and loadSlot. setFlag turns slot flags
 * into canvas menu states (flags 41 and up) or scheduled draws. dispatchEvent sends each contact
 * event through handleCollision, onPointer, the renderer's onInput and checkBonus, in that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level
{

    /**
     * Builds an unloaded level with no canvas, grid or contact objects; inTransition starts true,
     * so setFlag uses draw value 1 until it is cleared.
     */
    public Level()
    {
        gameCanvas = null;
        inTransition = true;
        railSlots = null;
        tileObjects = null;
    }

    /**
     * Loads table i in a fixed order, redrawing the loading screen between stages. loadAssets must
     * run before the scale lines read mapImage, and loadTiles must run before them to set
     * mapColumns and mapRows.
     */
    public Level(int i, PinballCanvas pinballCanvas)
    {
        gameCanvas = null;
        inTransition = true;
        railSlots = null;
        tileObjects = null;
        gameCanvas = pinballCanvas;
        activeMode = i;
        GameUtil.setStartTime(0L);
        gameCanvas.drawLoading();
        // Drops the previous table's images and tables before the new ones are loaded.
        gameCanvas.mapImage = null;
        gameCanvas.animatedSprites = null;
        gameCanvas.stepSequences = null;
        gameCanvas.stepStates = null;
        PinballCanvas.pendingDraws = null;
        // The renderer is set before loading, so RaceCar code reached from here already sees this
        // level.
        RaceCar.renderer = this;
        gameCanvas.drawLoading();
        loadAssets(i, gameCanvas);
        gameCanvas.drawLoading();
        loadTiles(i);
        gameCanvas.drawLoading();
        RaceCar.flippers = new FlipFrame().loadFlipGroups(i);
        railSlots = null;
        railSlots = loadGrid(i);
        gameCanvas.drawLoading();
        railX = null;
        railY = null;
        loadRails(i);
        gameCanvas.drawLoading();
        // Scale is map columns per image pixel in fixed point, e.g. 480 columns over a 240-pixel
        // image gives 2.0; RailPuzzle.paint divides ball positions by it to get image pixels.
        gameCanvas.mapScaleX = GameUtil.fixedDiv(GameUtil.toFixed(mapColumns), GameUtil.toFixed(gameCanvas.mapImage.getWidth()));
        gameCanvas.mapScaleY = GameUtil.fixedDiv(GameUtil.toFixed(mapRows), GameUtil.toFixed(gameCanvas.mapImage.getHeight()));
        GameUtil.loadLines();
    }

    /**
     * Copies RaceCar's running stats into currentPlayer's slot; -1 means no player yet, so nothing
     * is saved. In mode 0 the cast assumes the renderer is a BonusRound and also saves its state.
     */
    public static final void saveSlot()
    {
        if(currentPlayer == -1)
            return;
        playerScore[currentPlayer] = RaceCar.posTicks;
        playerBonus[currentPlayer] = RaceCar.bonus;
        playerBalls[currentPlayer] = RaceCar.raceStarted;
        playerKills[currentPlayer] = RaceCar.lapCount;
        playerGrids[currentPlayer] = RaceCar.gridsCleared;
        if(activeMode == 0)
            ((BonusRound)RaceCar.renderer).saveState(currentPlayer);
    }

    /**
     * With flag true, restores currentPlayer's stats into RaceCar; with false, RaceCar keeps its
     * current stats and only mode 0's BonusRound state is restored.
     */
    public static final void loadSlot(boolean flag)
    {
        if(flag)
        {
            RaceCar.posTicks = playerScore[currentPlayer];
            RaceCar.bonus = playerBonus[currentPlayer];
            RaceCar.raceStarted = playerBalls[currentPlayer];
            RaceCar.lapCount = playerKills[currentPlayer];
            RaceCar.gridsCleared = playerGrids[currentPlayer];
        }
        if(activeMode == 0)
            ((BonusRound)RaceCar.renderer).restoreState(currentPlayer);
    }

    /**
     * Snapshots the live slot flags into the current player's row so restoreFlags can replay them
     * after a turn change.
     */
    public final void copyFlags()
    {
        for(int i = 0; i < GameUtil.slotUsed.length; i++)
            GameUtil.slotFlags[currentPlayer][i] = GameUtil.slotUsed[i];

    }

    /**
     * Replays the player's flags through setFlag with inTransition set, so table 0 draws use value
     * 1 instead of 2; setFlag skips unchanged flags, so only differences produce draws.
     */
    public final void restoreFlags()
    {
        inTransition = true;
        for(int i = 0; i < GameUtil.slotUsed.length; i++)
            setFlag(i, GameUtil.slotFlags[currentPlayer][i]);

        inTransition = false;
    }

    /**
     * Clears the menu flags (41 and up) first, then the draw flags, each through setFlag so
     * cleared flags send menu state -1 or draw value 0.
     */
    public final void clearFlags()
    {
        for(int i = 41; i < GameUtil.slotUsed.length; i++)
            setFlag(i, false);

        for(int j = 0; j < 41; j++)
            setFlag(j, false);

    }

    public final void setFlag(int i, boolean flag)
    {
        // Unchanged flags return early, so repeated calls send nothing to the canvas.
        if(GameUtil.slotUsed[i] == flag)
            return;
        GameUtil.slotUsed[i] = flag;
        int j = 9999;
        // flags from 41 up drive menu states, the rest scheduled draws
        if(i >= 41)
        {
            if(flag)
            {
                // Flag i drives menu state i - 41, e.g. flag 47 sets menu state 6; flags 46 and 47
                // get value 1 and the others 9999.
                if(i == 47 || i == 46)
                    j = 1;
                gameCanvas.setMenuState(i - 41, j);
            } else
            {
                gameCanvas.setMenuState(i - 41, -1);
            }
            return;
        }
        // Flag 36 is still recorded in slotUsed on other tables but schedules no draw.
        if(GameUtil.currentTable > 0 && i == 36)
            return;
        int k = 1;
        // On table 0, outside restoreFlags, flags below 13 or above 31 use draw value 2.
        if(GameUtil.currentTable == 0 && !inTransition && (i < 13 || i > 31))
            k = 2;
        // Off table 2, flags 30 to 40 move to draw slots 72 and up, with the part past 74 doubled:
        // 30 gives 72, 32 gives 74, 35 gives 77 then 80, 40 gives 82 then 90.
        if(GameUtil.currentTable != 2 && i > 29)
        {
            i += 42;
            if(i > 74)
                i = 74 + (i - 74) * 2;
        }
        if(flag)
            gameCanvas.scheduleDraw(i, k);
        else
            gameCanvas.scheduleDraw(i, 0);
    }

    /**
     * Runs a whole game for i players (at most four, the slot array size) until the menu returns
     * 1. Each player starts with 3 balls and zeroed stats and flags. Each pass may end a turn,
     * change scene, reload the player's state, then runs a frame; the menu is shown whenever
     * runFrame returns 1. flag1 means quit, flag2 means the slot must be reloaded, flag3 means
     * stats must be restored from the slot.
     */
    public static final void startGame(PinballCanvas pinballCanvas, int i, boolean flag)
    {
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        loadMode = 1;
        playerCount = i;
        activeMode = -1;
        nextMode = 0;
        currentPlayer = 0;
        slotSwitch = false;
        stageLoaded = false;
        RaceCar.scoreBase = 0;
        MessageBar.resetShown();
        for(int j = 0; j < 4; j++)
        {
            playerScore[j] = 0;
            playerBonus[j] = 0;
            playerBalls[j] = 3;
            playerCoins[j] = 0;
            playerStars[j] = 0;
            playerKills[j] = 0;
            playerGrids[j] = 0;
            if(GameUtil.slotFlags != null)
            {
                for(int k = 0; k < GameUtil.slotFlags[j].length; k++)
                    GameUtil.slotFlags[j][k] = false;

            }
        }

        if(GameUtil.slotUsed != null)
        {
            for(int l = 0; l < GameUtil.slotUsed.length; l++)
                GameUtil.slotUsed[l] = false;

            // The canvas states are reset only once the flag array exists.
            pinballCanvas.resetStates();
        }
        pinballCanvas.needsMusicRestart = true;
        do
        {
            if(flag1)
                break;
            // A turn ends on slotSwitch in mode 0: stats are saved, a player with no balls gets
            // the high-score screen, and play moves to the next player, wrapping to 0.
            if(slotSwitch && activeMode == 0)
            {
                saveSlot();
                if(playerBalls[currentPlayer] <= 0)
                {
                    pinballCanvas.showHighScores(true, true, currentPlayer, 0);
                    MessageBar.priority = -1;
                }
                if(++currentPlayer >= playerCount)
                    currentPlayer = 0;
                flag2 = true;
                slotSwitch = false;
                flag3 = true;
                pinballCanvas.needsMusicRestart = true;
                // RaceCar still holds the finished player's values here, so the game ends when the
                // turn wraps to player 0 and that player had no balls left.
                if(currentPlayer == 0 && RaceCar.raceStarted == 0)
                    break;
                RaceCar.started = true;
            }
            boolean flag4 = RaceCar.started;
            // A scene change needs one of three things: a different nextMode with a started ball or
            // the first pass, a slot switch outside mode 0, or a pending reload. Leaving any other
            // mode without a reload always returns to mode 0.
            if((nextMode != activeMode && (flag4 || flag) || slotSwitch && activeMode != 0 || reloadPending) && !flag1)
            {
                if(activeMode != 0 && !reloadPending)
                    nextMode = 0;
                reloadPending = false;
                // Leaving mode 0 saves the stats unless the turn change above already did.
                if(!flag2 && activeMode == 0)
                    saveSlot();
                pinballCanvas.setScene(nextMode, flag);
                activeMode = nextMode;
                slotSwitch = false;
                flag2 = true;
            }
            // The first-pass flag only counts on the first pass, so later scene changes need a
            // started ball.
            flag = false;
            if(flag2 && !flag1)
            {
                // Stats are restored only after a player change; a scene change within a turn
                // keeps RaceCar's current values.
                loadSlot(flag3);
                flag3 = false;
                RaceCar.renderer.onReset();
                SoundPlayer.notifyEvent(1, 1, true);
                if(activeMode == 0)
                {
                    RaceCar.started = false;
                    // The count shown is 4 - raceStarted, so a player with 3 balls left sees 1.
                    if(playerCount > 1)
                        MessageBar.showMessage((new StringBuffer()).append(GameUtil.getLine(30)).append(currentPlayer + 1).append(" ").append(GameUtil.getLine(31)).append(4 - RaceCar.raceStarted).toString(), 9, 0, 1050, 0);
                    else
                        MessageBar.showMessage((new StringBuffer()).append(GameUtil.getLine(31)).append(" ").append(4 - RaceCar.raceStarted).toString(), 9, 0, 1050, 0);
                }
                flag2 = false;
            }
            // Frames run until runFrame returns 1; the menu then pauses play, and a return of 1
            // from it quits the loop.
            if(!stageLoaded && pinballCanvas.runFrame() == 1)
                stageLoaded = true;
            if(stageLoaded)
            {
                GameUtil.clearLines();
                System.gc();
                GameUtil.setPaused(true);
                if(pinballCanvas.showMenu() == 1)
                    flag1 = true;
                if(!flag1)
                    stageLoaded = false;
                // The music player is created once and reused on later menu exits.
                if(PinballCanvas.musicManager == null)
                    PinballCanvas.musicManager = new SoundPlayer(true, true, !flag1);
                PinballCanvas.musicManager.setVolume(-1);
                GameUtil.setPaused(false);
                MessageBar.lastStatus = -1;
            }
        } while(true);
        // loadMode 0 marks that no game or replay loop is running.
        loadMode = 0;
    }

    /**
     * Runs one stage i for a single player in replay mode (loadMode 2), where checkBonus and
     * RailPuzzle skip game rewards. A slotSwitch lets the current pass finish and then ends the
     * loop; reloadPending rebuilds the same scene.
     */
    public static final void startReplay(PinballCanvas pinballCanvas, int i, boolean flag)
    {
        boolean flag1 = false;
        boolean flag2 = false;
        playerCount = 1;
        activeMode = i;
        loadMode = 2;
        currentPlayer = 0;
        slotSwitch = false;
        MessageBar.resetShown();
        stageLoaded = false;
        pinballCanvas.setScene(i, flag);
        RaceCar.renderer.onReset();
        SoundPlayer.notifyEvent(1, 1, true);
        playerCoins[0] = 0;
        playerStars[0] = 0;
        RaceCar.cellsCleared = 0;
        do
        {
            if(flag1)
                break;
            if(slotSwitch)
                flag1 = true;
            if(reloadPending)
            {
                reloadPending = false;
                pinballCanvas.setScene(i, false);
            }
            if(!stageLoaded && pinballCanvas.runFrame() == 1)
                stageLoaded = true;
            if(stageLoaded)
            {
                GameUtil.clearLines();
                System.gc();
                GameUtil.setPaused(true);
                if(pinballCanvas.showMenu() == 1)
                    flag1 = true;
                if(!flag1)
                    stageLoaded = false;
                // On quitting from the menu the music is left as it is.
                if(!flag1)
                {
                    if(PinballCanvas.musicManager == null)
                        PinballCanvas.musicManager = new SoundPlayer(true, true, !flag1);
                    PinballCanvas.musicManager.setVolume(-1);
                }
                GameUtil.loadLines();
                GameUtil.setPaused(false);
                MessageBar.lastStatus = -1;
            }
        } while(true);
        // A menu quit leaves stageLoaded true, so only a run ended by slotSwitch reaches the
        // high-score screen for stage i.
        if(!stageLoaded)
            pinballCanvas.showHighScores(true, true, currentPlayer, i);
        loadMode = 0;
    }

    /**
     * Builds the table picture: a decoded map image gets the encoder's image drawn over it, then
     * table 0 gets two extra images at fixed offsets. Sprite and step tables come from set 0 for
     * every table, pending draws from set i, and static sprites only for tables 0 and 2.
     */
    public final void loadAssets(int i, PinballCanvas pinballCanvas)
    {
        if(pinballCanvas != null)
        {
            String s = "";
            if(i == 0)
                s = "main.ptd";
            if(i == 1)
                s = "asub.ptd";
            if(i == 2)
                s = "bsub.ptd";
            GameUtil.clearLines();
            System.gc();
            SpriteEncoder encoder = new SpriteEncoder();
            pinballCanvas.mapImage = encoder.loadImage(s);
            // tileGraphics draws into the map image itself, so later overlays and RailPuzzle's
            // trail change the map.
            pinballCanvas.tileGraphics = pinballCanvas.mapImage.getGraphics();
            pinballCanvas.tileGraphics.drawImage(encoder.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            encoder.image = null;
            System.gc();
            if(i == 0)
            {
                Image image = PinballCanvas.loadImage("fam.pim", '\0');
                pinballCanvas.tileGraphics.drawImage(image, 32, 121, 0);
                System.gc();
                Image image1 = PinballCanvas.loadImage("MunstersLogo.pim", '\0');
                pinballCanvas.tileGraphics.drawImage(image1, 34, 155, 0);
                System.gc();
            }
            pinballCanvas.spriteSheet = PinballCanvas.loadImage("obj.ptd", '\0');
            System.gc();
            pinballCanvas.ballImage = PinballCanvas.loadImage("ball.pim", '\0');
            // The hotspot is the ball image's centre, e.g. a 9 by 9 image gives 4, 4.
            pinballCanvas.hotspotY = pinballCanvas.ballImage.getHeight() / 2;
            pinballCanvas.hotspotX = pinballCanvas.ballImage.getWidth() / 2;
            System.gc();
            SpriteEncoder tableEncoder = new SpriteEncoder();
            pinballCanvas.animatedSprites = tableEncoder.loadTable(0, 2);
            pinballCanvas.stepSequences = tableEncoder.loadTable(0, 3);
            pinballCanvas.stepStates = tableEncoder.loadTable(0, 4);
            PinballCanvas.pendingDraws = tableEncoder.loadTable(i, 0);
            System.gc();
            SpriteEncoder overlayEncoder = new SpriteEncoder();
            if(i == 0 || i == 2)
            {
                PinballCanvas.staticSprites = overlayEncoder.loadTable(i, 1);
                pinballCanvas.drawStaticLayer();
            }
            System.gc();
            // The map size is taken after all overlays so clip rectangles cover the whole image.
            pinballCanvas.mapWidth = pinballCanvas.mapImage.getWidth();
            pinballCanvas.mapBottomPadding = pinballCanvas.mapImage.getHeight();
        }
    }

    /**
     * Table 0 has two rails and tables 1 and 2 one each, read from files such as rail01.bin for
     * table 0, rail 1. Each file holds an unsigned count and then that many signed x, y pairs,
     * stored here shifted into 16.16 fixed point.
     */
    public final void loadRails(int i)
    {
        int ai[] = {
            2, 1, 1
        };
        railX = new int[ai[i]][];
        railY = new int[ai[i]][];
        for(int j = 0; j < ai[i]; j++)
        {
            GameUtil.open((new StringBuffer()).append("rail").append(i).append("").append(j).append(".bin").toString());
            int k = GameUtil.readUnsignedShort();
            railX[j] = new int[k];
            railY[j] = new int[k];
            for(int l = 0; l < k; l++)
            {
                railX[j][l] = GameUtil.readShort() << 16;
                railY[j][l] = GameUtil.readShort() << 16;
            }

            GameUtil.close();
        }

    }

    /**
     * Reads the contact objects for table i: an object count, a version byte, one skipped byte,
     * then columns and rows. Each 21-byte record is four shorts for the segment ends (stored in
     * 16.16), three ints kept raw and a type byte. Returns the object count.
     */
    public final int loadTiles(int i)
    {
        GameUtil.open((new StringBuffer()).append("tcm").append(i).append(".bin").toString());
        int j = GameUtil.readUnsignedShort();
        mapVersion = GameUtil.readUnsignedByte();
        GameUtil.readUnsignedByte();
        mapColumns = GameUtil.readUnsignedShort();
        mapRows = GameUtil.readUnsignedShort();
        tileObjects = new InputEvent[j];
        for(int k = 0; k < j; k++)
        {
            tileObjects[k] = new InputEvent();
            tileObjects[k].x1 = GameUtil.readShort() << 16;
            tileObjects[k].y1 = GameUtil.readShort() << 16;
            tileObjects[k].x2 = GameUtil.readShort() << 16;
            tileObjects[k].y2 = GameUtil.readShort() << 16;
            tileObjects[k].data = GameUtil.readInt();
            tileObjects[k].dirX = GameUtil.readInt();
            tileObjects[k].dirY = GameUtil.readInt();
            tileObjects[k].type = GameUtil.readUnsignedByte();
        }

        GameUtil.close();
        return j;
    }

    /**
     * Reads a byte grid: the header gives the packed int count then the row count, and each row is
     * a length byte followed by its cell bytes. Returns the packed ints in [0] and each row's
     * starting int in [1], which cellAt uses.
     */
    public final int[][] loadGrid(int i)
    {
        int ai[] = null;
        int ai1[] = null;
        GameUtil.open((new StringBuffer()).append("tcm").append(i).append("_.grid").toString());
        int k = GameUtil.readUnsignedShort();
        int l = GameUtil.readUnsignedShort();
        ai = new int[k];
        ai1 = new int[l];
        int i1 = 0;
        int j1 = 0;
        // packs four bytes per int; each row ends with a 255 marker
        for(int k1 = 0; k1 < l; k1++)
        {
            int l1 = GameUtil.readUnsignedByte();
            // Start index of the row in the packed table, read by cellAt.
            ai1[k1] = j1;
            for(int j2 = 0; j2 < l1; j2++)
            {
                int k2 = GameUtil.readUnsignedByte();
                // Bytes fill an int low byte first and rely on the new array being zero; a row of
                // bytes a to e gives a, b, c, d in one int and e in the next.
                ai[j1] += k2 << SHIFTS[i1];
                if(++i1 == 4)
                {
                    i1 = 0;
                    j1++;
                }
            }

            // The 255 marker follows the last byte, and the next row starts at a fresh int, so a
            // row of n bytes takes n / 4 + 1 ints; with 5 bytes the marker sits in byte 1 of the
            // second int.
            ai[j1] += 255 << SHIFTS[i1];
            i1 = 0;
            j1++;
        }

        GameUtil.close();
        int ai2[][] = new int[2][];
        ai2[0] = ai;
        ai2[1] = ai1;
        return ai2;
    }

    /**
     * Returns byte j of row i: int j / 4 from the row start, byte j % 4, e.g. j = 5 reads byte 1
     * of the second int. At j equal to the row length it returns the 255 marker.
     */
    public final int cellAt(int i, int j)
    {
        int k = railSlots[1][i];
        int l = railSlots[0][k + j / 4];
        return l >> SHIFTS[j % 4] & 0xff;
    }

    public void onReset()
    {
    }

    public final void setPosition(int i, int j)
    {
        // Resets the ball to a stopped, hidden state at the given position, with the world position
        // mirroring it.
        RaceCar.posX = GameUtil.toFixed(i);
        RaceCar.posY = GameUtil.toFixed(j);
        RaceCar.worldX = RaceCar.posX;
        RaceCar.worldY = RaceCar.posY;
        RaceCar.speedX = 0;
        RaceCar.speedY = 0;
        RaceCar.started = false;
        RaceCar.gravityMode = 1;
        RaceCar.animating = false;
        RaceCar.hidden = true;
        RaceCar.lastNudgeTime = 0L;
        MessageBar.readyUntil = 0L;
        RaceCar.frozen = false;
    }

    /**
     * A fresh entry resets balls to 3 and every player's bonus tier.
     */
    public void onEnter(boolean flag)
    {
        if(flag)
        {
            RaceCar.raceStarted = 3;
            stageTier[3] = 0;
            stageTier[2] = 0;
            stageTier[1] = 0;
            stageTier[0] = 0;
        }
    }

    /**
     * When the score passes the current player's tier threshold, moves up one tier per call, so a
     * large jump takes several events. The first time per player it also sets flag 36 and shows a
     * message. Replays never advance tiers.
     */
    public final void checkBonus()
    {
        if(RaceCar.posTicks > tierThresholds[stageTier[currentPlayer]] && loadMode != 2)
        {
            if(!GameUtil.slotFlags[currentPlayer][36])
            {
                setFlag(36, true);
                GameUtil.slotFlags[currentPlayer][36] = true;
                MessageBar.showMessage(GameUtil.getLine(84), 9, 0, 1030, 0);
            }
            stageTier[currentPlayer]++;
        }
    }

    /**
     * Applies table reactions to a contact. Types 100 to 105 and 4, 5 push the ball unless
     * RaceCar.state is 4; types 6 and 7 may start an animation and set pendingInput; type 2 clears
     * the ready timer.
     */
    public final void handleCollision(InputEvent inputevent)
    {
        eventType = inputevent.type;
        if(eventType >= 100 && eventType <= 105 && RaceCar.state != 4)
        {
            GameUtil.vibrate(100);
            gameCanvas.setMenuState(7 + (inputevent.type - 100), 5);
            // Push size is 15 plus twice a random value, along the object's direction.
            pushX = GameUtil.multiply(inputevent.dirX, GameUtil.toFixed(15 + 2 * GameUtil.nextRandom()));
            pushY = GameUtil.multiply(inputevent.dirY, GameUtil.toFixed(15 + 2 * GameUtil.nextRandom()));
            // The ball keeps half its speed, turned to match the push on each axis, before the
            // push is added.
            RaceCar.speedX /= 2;
            RaceCar.speedY /= 2;
            if(pushX > 0 && RaceCar.speedX < 0 || pushX < 0 && RaceCar.speedX > 0)
                RaceCar.speedX = -RaceCar.speedX;
            if(pushY > 0 && RaceCar.speedY < 0 || pushY < 0 && RaceCar.speedY > 0)
                RaceCar.speedY = -RaceCar.speedY;
            RaceCar.speedX += pushX;
            RaceCar.speedY += pushY;
            SoundPlayer.notifyEvent(8, 1, false);
            return;
        }
        if((eventType == 4 || eventType == 5) && RaceCar.state != 4)
        {
            GameUtil.vibrate(100);
            RaceCar.posTicks += 130;
            RaceCar.bonus += 1910;
            int i = 0;
            // kick strength falls off with distance from the segment's middle
            if(inputevent.y1 > inputevent.y2)
                i = inputevent.y2 + (inputevent.y1 - inputevent.y2) / 2;
            else
                i = inputevent.y1 + (inputevent.y2 - inputevent.y1) / 2;
            if((i = i - RaceCar.worldY) < 0)
                i = -i;
            // At the segment middle the kick is 2832160 plus a random amount; 40 units away
            // (2621440 in fixed point) it drops by 1310720 to 1521440. It never falls below
            // 0x10000.
            int j = 2832160 - (i >> 1) + GameUtil.toFixed(GameUtil.nextRandom());
            if(j < 0x10000)
                j = 0x10000;
            // In the 16.16 format used by the shifted loads, 26214 is about 0.4, so vertical speed
            // is cut before the kick is added.
            RaceCar.speedY = GameUtil.multiply(RaceCar.speedY, 26214);
            pushX = GameUtil.multiply(inputevent.dirX, j);
            RaceCar.speedX += pushX;
            pushY = GameUtil.multiply(inputevent.dirY, j);
            RaceCar.speedY += pushY;
            SoundPlayer.notifyEvent(8, 1, false);
            return;
        }
        // pendingInput is only set by types 6 and 7 and otherwise cleared on every non-push event.
        pendingInput = false;
        if(eventType == 6 && (GameUtil.currentTable != 0 || RaceCar.lastSpeedX < -600000))
        {
            pendingInput = true;
            RaceCar.startAnimation(0);
        }
        if(eventType == 7 && RaceCar.lastSpeedY < -1000000 && RaceCar.lastSpeedX > 800000)
        {
            pendingInput = true;
            RaceCar.startAnimation(1);
        }
        if(eventType == 2)
            MessageBar.readyUntil = 0L;
    }

    public void onInput(InputEvent inputevent)
    {
    }

    /**
     * Roughly every 2000 ms plus up to a few random 250 ms steps, pulses one of menu states 11 to
     * 13 with value 2.
     */
    public void paint(boolean flag, boolean flag1)
    {
        long l = GameUtil.getElapsedTime();
        if(l > nextPulseTime)
        {
            gameCanvas.setMenuState(11 + GameUtil.nextRandom() % 3, 2);
            nextPulseTime = l + 2000L + GameUtil.nextRandom() * 250;
        }
    }

    public void onPointer(InputEvent inputevent)
    {
    }

    public boolean acceptsEvent(InputEvent inputevent)
    {
        return false;
    }

    /**
     * The base reaction runs first, then the hooks and the current renderer's input handler, and
     * the bonus tier check last so it sees points added by all of them.
     */
    public final void dispatchEvent(InputEvent inputevent)
    {
        handleCollision(inputevent);
        onPointer(inputevent);
        RaceCar.renderer.onInput(inputevent);
        checkBonus();
    }

    /**
     * Bit offsets of the four bytes in each packed grid int, low byte first.
     */
    private static final int SHIFTS[] = {
        0, 8, 16, 24
    };
    public PinballCanvas gameCanvas;
    public int eventType;
    public long nextPulseTime;
    public boolean pendingInput;
    /**
     * Each player array below has four slots indexed by currentPlayer.
     */
    public static int playerCount = 1;
    public static int currentPlayer = 0;
    /**
     * -1 before the first scene; otherwise the mode set by the last setScene.
     */
    private static int activeMode;
    public static int playerScore[] = new int[4];
    public static int playerBonus[] = new int[4];
    public static int playerBalls[] = new int[4];
    public static int playerKills[] = new int[4];
    public static int playerGrids[] = new int[4];
    public static int playerCoins[] = new int[4];
    public static int playerStars[] = new int[4];
    public static boolean reloadPending = false;
    public static boolean stageLoaded;
    /**
     * 1 while startGame runs, 2 during replays, 0 otherwise.
     */
    public static int loadMode;
    public long lastStageTime;
    /**
     * Set to end a turn in startGame, or to end a replay.
     */
    public static boolean slotSwitch;
    public static int nextMode = 0;
    public static int stageTier[] = new int[4];
    /**
     * Each threshold doubles the one before; the last is close to the int limit.
     */
    public static int tierThresholds[] = {
        2000000, 4000000, 8000000, 16000000, 32000000, 64000000, 128000000, 256000000, 512000000, 2147399999
    };
    /**
     * While true, setFlag uses draw value 1 on table 0.
     */
    private boolean inTransition;
    public int pushX;
    public int pushY;
    public int mapVersion;
    public int mapColumns;
    public int mapRows;
    /**
     * The packed grid from loadGrid: [0] packed bytes, [1] row start offsets.
     */
    public int railSlots[][];
    public InputEvent tileObjects[];
    // The collision grid is 22 cells of 50 world units wide; findContact drops cellX > 21.
    public int columns = 22;
    /**
     * One fixed-point point list per rail, x and y in parallel arrays.
     */
    public int railX[][];
    public int railY[][];

}
