/**
 * Runs the rules of one level of a ball game: scoring, lights, timed modes, ball relaunches and
 * the end-of-ball bonus tally, kept in RaceCar statics, GameUtil slot flags and the fields below.
 * paint is called once per frame and drives every timer: the intro delay, rotating hints, the 2000
 * ms tray lock, the hidden-ball relaunch, the expiry of timed modes 1 to 3 and the stepwise tally
 * of state 5. onInput handles launches, nudges and the type 2 event that either relaunches the
 * ball or starts the tally, while onPointer hands events to one handler per RaceCar.state from 0
 * to 3. setMode switches those states, saving flags with copyFlags when leaving state 0 and
 * restoring them when going back. onEnter arms the intro and hint timers that paint counts down,
 * and saveState and restoreState move six counters in and out of a table shared by all instances.
 */
public final class BonusRound extends Level
{
    /**
     * Four rows of six ints, one row per slot index given to saveState and restoreState; the
     * columns hold tier, cycleCount, streak, pendingAction, stake and freeSpin as 1 or 0. The
     * array is static, so every BonusRound instance reads and writes the same rows.
     */
    private static int[][] savedStates = new int[4][6];

    /**
     * Set by applyBonusBoost and, on restore, by slot 43; a type 28 event in state 0 consumes it.
     */
    public boolean freeSpin;
    /**
     * Set to 240 by a plunger launch and lowered by one on every paint, so it goes negative when
     * idle; only whether it is above zero is tested.
     */
    private int penaltyTimer;
    private int bonusStep;
    /**
     * 0 means nothing pending, 1 is set when lights 9 to 12 complete and 3 while slots 7 and 8 are
     * both used; the next type 16 event in state 0 acts on it and sets it back to 0.
     */
    private int pendingAction;
    /**
     * Progress of the type 6 sequence: 1, 2 and 3 for the first three hits, 4 once slot 47 is lit,
     * then back to 0 after the award.
     */
    private int tier;
    private int cycleCount;
    /**
     * Counts events 100 to 104 in state 0; here it changes only there and in restoreState.
     */
    private int streak;
    /**
     * Starts at 20000, grows by 20 percent on each type 12 to 14 event and is paid out on a type
     * 16 event.
     */
    private int stake;
    /**
     * Hits left in mode 1; setMode starts it at 10 and further hits push it below zero.
     */
    private int countdown;
    /**
     * The stake at the last type 16 event, so an unchanged stake does not give the stake award
     * twice.
     */
    private int lastStake;
    private long stateStartTime;
    /**
     * End of the 2000 ms period after all four trays light, during which tray events are ignored;
     * paint then clears flag 44 and tray flags 13 to 16.
     */
    private long timerDeadline;
    private long nextHintTime;
    private long lastHitTime;
    private boolean prevLeft;
    private boolean prevRight;
    private boolean awaitingDelay;
    private boolean hintShown;
    private boolean pendingPenalty;
    /**
     * Which of the three rotating hints paint shows next: 0, 1 or 2.
     */
    private int messageIndex;
    private int introTicks;
    private boolean introActive;
    private int graceTicks;
    /**
     * Lengths in ms of timed modes 1, 2 and 3, read with RaceCar.state - 1 as the index.
     */
    private int[] stateDurations = {33000, 20000, 30000};

    public BonusRound(int id, PinballCanvas canvas)
    {
        super(id, canvas);
    }
    
    /**
     * Copies the six counters into row slotIdx, storing freeSpin as 1 or 0.
     */
    public final void saveState(int slotIdx)
    {
        savedStates[slotIdx][0] = this.tier;
        savedStates[slotIdx][1] = this.cycleCount;
        savedStates[slotIdx][2] = this.streak;
        savedStates[slotIdx][3] = this.pendingAction;
        savedStates[slotIdx][4] = this.stake;
        savedStates[slotIdx][5] = (this.freeSpin ? 1 : 0);
    }

    /**
     * Reverse of saveState; any value other than 1 in column 5 gives freeSpin false.
     */
    public final void restoreState(int slotIdx)
    {
        this.tier = savedStates[slotIdx][0];
        this.cycleCount = savedStates[slotIdx][1];
        this.streak = savedStates[slotIdx][2];
        this.pendingAction = savedStates[slotIdx][3];
        this.stake = savedStates[slotIdx][4];
        this.freeSpin = false;
        if(savedStates[slotIdx][5] == 1) {this.freeSpin = true;}
    }

    /**
     * Puts every row back to the new-game values, with the stake at 20000, and also resets the
     * live freeSpin, stake and the shared multiplier.
     */
    private void resetState()
    {
        for(int level = 0; level < 4; level++)
        {
            savedStates[level][0] = 0; // tier
            savedStates[level][1] = 0; // cycleCount
            savedStates[level][4] = 20000;  // stake
            savedStates[level][3] = 0; // pendingAction
            savedStates[level][5] = 0; // freeSpin: 0=no, 1=yes
        }
        this.freeSpin = false;
        RaceCar.bonusMultiplier = 1;
        this.stake = 20000;
    }
    
    /**
     * Clears the saved rows only when fresh is true, but always returns to state 0 and restarts
     * the intro and hint timers.
     */
    public final void onEnter(boolean fresh)
    {
        super.onEnter(fresh);
        if (fresh) // new game, start new
        {
            this.resetState();
        }
        RaceCar.state = 0;

        // paint tests time > nextHintTime + 4000, so the first hint comes no sooner than 9000 ms
        // after entry.
        this.nextHintTime = GameUtil.getElapsedTime() + 5000L;
        this.introActive = true;
        // paint counts this down to 0 over ten paints and runs the intro on the eleventh.
        this.introTicks = 10;
    }
    
    /**
     * Puts the ball at the start position, running, and asks for mode 0; setMode does nothing if
     * the state is already 0.
     */
    public final void onReset()
    {
        this.setPosition(1000, 1500);
        RaceCar.started = true;
        this.setMode(0);
    }
    
    /**
     * Per-frame update; the flipper handling at the end is skipped when both flippers are held, so
     * every timer step above it runs on each paint.
     */
    public final void paint(boolean leftFlip, boolean rightFlip)
    {
        long time = GameUtil.getElapsedTime();
        super.paint(leftFlip, rightFlip);
        
        // graceTicks is 20 after event type 1 and drops by one each paint. A plunger release then
        // survives the checks at 20 down to 10 and is cleared from the twelfth paint on. At any
        // other time a release is cleared at once.
        if(RaceCar.plungerReleased && this.graceTicks < 10)
        {
            RaceCar.plungerReleased = false;
            RaceCar.plungerPower = 0;
            RaceCar.plungerFrames = 0;
        }
        this.graceTicks--;
        
        // Re-armed on every paint while slots 7 and 8 are both used; the next type 16 event in
        // state 0 clears flags 7 and 8 and switches to mode 3.
        if(GameUtil.slotUsed[7] && GameUtil.slotUsed[8])
        {
            this.pendingAction = 3;
            this.setFlag(45, true);
        }
        if(RaceCar.state == 4)
        {
            RaceCar.started = true;
        }
        // On the eleventh paint after onEnter this plays the intro sound once, restores the saved
        // flags and gives back a free spin if slot 43 is lit.
        if(this.introActive)
        {
            if(this.introTicks  == 0)
            {
                RaceCar.sound.scheduleDraw(51, 1);
                this.restoreFlags();
                if(GameUtil.slotUsed[43])
                {
                    this.freeSpin = true;
                }
                this.introActive = false;
            }
            else
            {
                this.introTicks --;
            }
        }
        // While the ball is stopped or fast, nextHintTime follows the clock, so a hint needs 4000
        // ms of slow play. Only the negative bound of speedY is checked.
        if(!RaceCar.started || RaceCar.speedX > 70000 || RaceCar.speedX < -70000 || RaceCar.speedY < -70000)
        {
            this.nextHintTime = time;
            if(this.hintShown)
            {
                this.hintShown = false;
                MessageBar.priority = -1;
            }
        }
        
        // Shows the three hints in turn: player number with races left as 4 - raceStarted, then
        // the multiplier, then coins and stars. A hint is skipped while a message of priority 1 or
        // more is up, but the timer still moves on.
        if(time > this.nextHintTime + 4000L && RaceCar.started && RaceCar.state != 5)
        {
            if(MessageBar.priority < 1)
            {
                if(this.messageIndex == 0)
                {
                    MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(30)).append(this.currentPlayer + 1).append(" ").append(GameUtil.getLine(31)).append(4 - RaceCar.raceStarted).toString(), 1, 0, 100, 0);
                    this.messageIndex++;
                }
                else
                {
                    if(this.messageIndex == 1)
                    {
                        MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(38)).append(RaceCar.bonusMultiplier).append("X").toString(), 1, 0, 100, 0);
                        this.messageIndex++;
                    }
                    else
                    {
                        MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(74).substring(0, 5)).append(Level.playerCoins[Level.currentPlayer]).append(" ").append(GameUtil.getLine(75).substring(0, 6)).append(Level.playerStars[Level.currentPlayer]).toString(), 1, 0, 100, 0);
                        this.messageIndex = 0;
                    }
                }
                this.hintShown = true;
            }
            // After each attempt the next hint is at least 9000 ms away, 5000 here plus the 4000
            // in the test.
            this.nextHintTime = time + 5000L;
        }
        this.penaltyTimer--;
        // Ends the tray lock that handleStateEvent starts; flag 44 and the four tray lights stay
        // on until this deadline passes.
        if(this.timerDeadline < time)
        {
            if(this.awaitingDelay)
            {
                this.awaitingDelay = false;
                this.setFlag(44, false);
                
                for(int ix = 0; ix < 4; ix++)
                {
                    this.setFlag(13 + ix, false);
                }
            }
        }
        // The ball stays hidden and still for 1000 ms after lastHitTime. It is then relaunched with
        // the same speeds a type 16 event uses in state 0.
        if(this.pendingPenalty)
        {
            RaceCar.started = false;
            RaceCar.hidden = true;
            RaceCar.speedX = 0;
            RaceCar.speedY = 0;
            if(time > this.lastHitTime + 1000L)
            {
                RaceCar.speedY = 500000;
                RaceCar.speedX = -700000 - 20000 * GameUtil.nextRandom();
                this.pendingPenalty = false;
                RaceCar.hidden = false;
                RaceCar.started = true;
            }
        }
        
        // Timed modes 1 to 3 run for their stateDurations entry and then fall back to mode 0.
        if(RaceCar.state > 0 && RaceCar.state != 5 && RaceCar.state != 4)
        {
            if(time - (long)this.stateDurations[RaceCar.state - 1] > this.stateStartTime)
            {
                this.setMode(0);
            }
            else
            {
                int secs = (int)(((long)this.stateDurations[RaceCar.state - 1] - (time - this.stateStartTime)) / 1000L);
		if(secs == 0) { MessageBar.showMessage(GameUtil.getLine(122), 2, 0, 12, 0); }
		else {
		    if((secs & 1) == 0) { MessageBar.showMessage(new StringBuffer().append(secs).append(GameUtil.getLine(32)).toString(), 2, 0, 12, 0); }
		    else { MessageBar.showMessage(GameUtil.getLine(32 + RaceCar.state), 2, 0, 12, 0); }
		}
            }
        }
        
        // End-of-ball tally: one step every 1500 ms, each showing one message with priority 100
        // and up, while the ball is kept stopped and hidden.
        if(RaceCar.state == 5)
        {
            int keyDown = 0;
            if((PinballCanvas.keysDown & 1) > 0) { keyDown = 1; }
            
            // a pressed key runs through all remaining steps at once
            if(time > this.lastStageTime + 1500L || (keyDown != 0))
            {
                RaceCar.speedX = 0;
                RaceCar.started = false;
                RaceCar.hidden = true;
                
                switch(this.bonusStep) {
                case 0:
                    MessageBar.showMessage(GameUtil.getLine(38).substring(0, 6), 100, 0, 500, 0);
                    if (keyDown == 0) { break; }
                case 1: // the bonus
                    MessageBar.showMessage(MessageBar.formatNumber(RaceCar.bonus), 101, 0, 500, 0);
                    if (keyDown == 0) { break; }
                case 2: // the bonus multiplier
                    MessageBar.showMessage(new StringBuffer().append("X ").append(RaceCar.bonusMultiplier).toString(), 102, 0, 500, 0);
                    if (keyDown == 0) { break; }

		// With bonus 50000 and multiplier 4 this adds 200000 to posTicks; the multiplier lights 37
		// to 40 go off here.
		case 3: // the bonus times the multiplier goes to the score
		    MessageBar.showMessage(MessageBar.formatNumber(RaceCar.bonusMultiplier * RaceCar.bonus), 103, 0, 500, 0);
		    RaceCar.posTicks += RaceCar.bonusMultiplier * RaceCar.bonus;
		    for (int ix = 0; ix < 4; ix++) { this.setFlag(37 + ix, false); }
		    if (keyDown == 0) { break; }

		case 4:
		    MessageBar.showMessage(GameUtil.getLine(109), 104, 0, 500, 0);
		    if (keyDown == 0) { break; }

		case 5: // the score
		    MessageBar.showMessage(MessageBar.formatNumber(RaceCar.posTicks), 105, 0, 500, 0);
		    if (keyDown == 0) { break; }

		// Resets the multiplier to 1. If the player's flag 36 is set it is used up and play goes
		// on with state 0 instead of ending the ball.
		case 6:
		    RaceCar.bonusMultiplier = 1;
		    checkBonus();
		    if (GameUtil.slotFlags[currentPlayer][36]) {
			MessageBar.showMessage(GameUtil.getLine(110), 106, 0, 1030, 0);
			this.setFlag(36, false);
			GameUtil.slotFlags[currentPlayer][36] = false;
			// Because state is set to 0 first, the setMode(0) inside onReset returns at once, so
			// only the position and started flag from onReset take effect.
			RaceCar.state = 0;
			this.onReset();
			break;
		    } else {
			if (RaceCar.raceStarted > 1) { this.bonusStep = 11; }
			else { SoundPlayer.notifyEvent(2, 1, true); }
		    }
		    if (keyDown == 0) { break; }

		case 7:

		case 8:

		case 9:
		    if (keyDown == 0) { break; }

		case 10:
		    if (keyDown == 0) { MessageBar.showMessage(GameUtil.getLine(111), 107, 0, 900, 0); break; }

		case 11:
		    if (keyDown == 0) { break; }

		// Final step: clears flags, sets slotSwitch and counts down raceStarted. Later steps match
		// no case, so each further step only advances the counters.
		case 12:
		    this.clearFlags();
		    Level.slotSwitch = true;
		    RaceCar.raceStarted--;
		    MessageBar.priority = -1;
		    // Together with the 1500 added below, the stored time moves back 100 ms overall.
		    this.lastStageTime -= 1600L;
                } // end switch
                this.bonusStep++;
                this.lastStageTime += 1500L;
            }
        }
        
        // Returns before prevLeft and prevRight are updated, so a flipper pressed while the other
        // was held counts as a new press once the other is released.
        if(leftFlip && rightFlip)
        {
            return;
        }
        
        // A new left press rotates the four tray lights one place down, 14 to 13, 15 to 14, 16 to
        // 15 and the old 13 to 16, reading each slot before it is written.
        if(leftFlip && !this.prevLeft)
        {
            boolean curFlag = GameUtil.slotUsed[13];
            for(int i = 0; i < 3; i++)
            {
                this.setFlag(13 + i, GameUtil.slotUsed[14 + i]);
            }
            this.setFlag(16, curFlag);
        }
        // A new right press rotates the other way; the loop runs from the top so each slot is read
        // before it is written, and the old 16 moves to 13.
        if(rightFlip && !this.prevRight)
        {
            boolean curFlag = GameUtil.slotUsed[16];
            for(int i = 2; i >= 0; i--)
            {
                this.setFlag(14 + i, GameUtil.slotUsed[13 + i]);
            }
            this.setFlag(13, curFlag);
        }
        this.prevLeft = leftFlip;
        this.prevRight = rightFlip;
    }
    
    /**
     * Does nothing when newState equals the current state. Otherwise it restarts the mode clock,
     * keeps the ball running and sets the lights for the new mode.
     */
    public final void setMode(int newState)
    {
        if(RaceCar.state == newState)
        {
            return;
        }
        // Leaving state 0 saves its flags so that case 0 can bring them back with restoreFlags.
        if(RaceCar.state == 0)
        {
            this.copyFlags();
        }
        RaceCar.state = newState;
        this.stateStartTime = GameUtil.getElapsedTime();
        RaceCar.started = true;
        
        // Cases 1 to 3 clear all flags and then light only the lights of their own mode, whereas
        // case 0 turns off flags 41 to 46 before restoring.
        switch(newState) {
        case 0: // normal mode
            this.setFlag(46, false);
            this.setFlag(41, false);
            this.setFlag(42, false);
            this.setFlag(43, false);
            this.setFlag(44, false);
	    this.setFlag(45, false);
            this.restoreFlags();
	    if (GameUtil.slotUsed[43]) { this.freeSpin = true; }
            break;
            
        case 1:
            this.clearFlags();
            this.setFlag(46, false);
            this.countdown = 10;
            MessageBar.showMessage(GameUtil.getLine(33), 9, 1, 0, 1);
            MessageBar.loadInfo(0);
            return;
            
        case 2:
            this.clearFlags();
            this.setFlag(46, false);
            this.setFlag(41, true);
            this.setFlag(42, true);
            MessageBar.showMessage(GameUtil.getLine(34), 9, 1, 0, 1);
            MessageBar.loadInfo(1);
            return;
            
        case 3:
            this.clearFlags();
            this.setFlag(46, false);
            this.setFlag(41, true);
            this.setFlag(42, true);
            this.setFlag(43, true);
            this.setFlag(44, true);
	    this.setFlag(45, true);
            MessageBar.showMessage(GameUtil.getLine(35), 9, 1, 0, 1);
            MessageBar.loadInfo(2);
            return;
        } // end switch
    }
    
    /**
     * States 4 and 5 have no handler, so their events are dropped here.
     */
    public final void onPointer(InputEvent event)
    {
        switch(RaceCar.state) {
        case 0: // normal
	    this.handleStateEvent(event);
	    return;
        case 1:
	    this.handleCountEvent(event);
	    return;
        case 2:
	    this.handleBonusEvent(event);
	    return;
	case 3:
	    this.handleWinEvent(event);
            break;
        } // end switch
    }
    
    /**
     * Mode 3 pays on every hit: types 6 and 7 with pendingInput, and type 16, give ten times the
     * stake, while any other type up to 27 gives the stake once. With stake 20000 a type 16 event
     * adds 200000; types 6 and 7 without pendingInput add nothing.
     */
    public final void handleWinEvent(InputEvent event)
    {
        if(event.type == 6 || event.type == 7 || event.type == 16)
        {
            if(this.pendingInput || event.type == 16)
            {
                RaceCar.posTicks += 10 * this.stake;
                RaceCar.bonus += 29480;
                MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(50)).append(MessageBar.formatNumber(10 * this.stake)).toString(), 8, 0, 1015, 0);
            }
        }
        else
        {
            if(event.type <= 27)
            {
                RaceCar.posTicks += this.stake;
                RaceCar.bonus += 9390;
                MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(50)).append(MessageBar.formatNumber(this.stake)).toString(), 8, 0, 1015, 0);
            }
        }
        // A type 16 event also hides the ball for 1000 ms before paint relaunches it.
        if(event.type == 16)
        {
            this.lastHitTime = GameUtil.getElapsedTime();
            this.pendingPenalty = true;
        }
    }
    
    /**
     * Mode 2 pays a fixed 200000 for types 6 and 7 when pendingInput is set and schedules the same
     * relaunch on type 16.
     */
    public final void handleBonusEvent(InputEvent event)
    {
        if((event.type == 6 || event.type == 7) && this.pendingInput)
        {
            RaceCar.posTicks += 200000;
            RaceCar.bonus += 7140;
            MessageBar.showMessage("200.000", 7, 0, 1015, 0);
        }
        if (event.type == 16)
        {
            this.lastHitTime = GameUtil.getElapsedTime();
            this.pendingPenalty = true;
        }
    }
    
    /**
     * Mode 1 counts hits of types 100 to 105 from 10 down. Hits 1 to 9 add 3590 each, the tenth
     * adds 500000 + 50000, and any later hit adds 50000. Mode 1 ends only when its 33000 ms run
     * out.
     */
    public final void handleCountEvent(InputEvent event)
    {
        if(event.type == 16)
        {
            this.lastHitTime = GameUtil.getElapsedTime();
            this.pendingPenalty = true;
        }
        if(event.type >= 100 && event.type <= 105)
        {
            this.countdown--;
            if(this.countdown > 0)
            {
                MessageBar.showMessage(new StringBuffer().append(this.countdown).append(GameUtil.getLine(36)).toString(), 6, 0, 1015, 0);
                RaceCar.posTicks += 3590;
                RaceCar.bonus += 3590;
                return;
            }
            if(this.countdown == 0)
            {
                MessageBar.showMessage(GameUtil.getLine(37), 7, 1, 0, 1);
                RaceCar.posTicks += 500000;
            }
            else
            {
                MessageBar.showMessage("50.000", 6, 0, 1015, 0);
            }
            RaceCar.posTicks += 50000;
            RaceCar.bonus += 4000;
        }
    }
    
    /**
     * Adds points, turns off lights 9 to 12 and grants the free spin marked by flags 43 and 46. It
     * stops the ball so it can be eased to a fixed height.
     */
    private void applyBonusBoost()
    {
        RaceCar.posTicks += 65820;
        RaceCar.bonus += 6580;
        this.setFlag(9, false);
        this.setFlag(10, false);
        this.setFlag(11, false);
        this.setFlag(12, false);
        this.setFlag(43, true);
        this.setFlag(46, true);
	this.setFlag(45, false);
	this.setFlag(6, false);
        this.freeSpin = true;
        RaceCar.started = false;
        // Eases posY toward this target over 30 steps while the ball is stopped.
        RaceCar.easeTarget = 69468160;
        RaceCar.easeValue = RaceCar.posY;
        RaceCar.easeSteps = 30;
        RaceCar.easing = true;
        MessageBar.showMessage(GameUtil.getLine(39), 8, 1, 0, 1);
        MessageBar.loadInfo(6);
    }
    
    /**
     * Mode 0 rules. Each event type range below is tested on its own; type 16 returns early only
     * when a pending action fires.
     */
    public final void handleStateEvent(InputEvent event)
    {        
        if(event.type == 16)
        {
            MessageBar.loadInfo(15);
            RaceCar.started = false;
            RaceCar.hidden = true;
            RaceCar.speedY = 500000;
            // Same relaunch speeds as the delayed relaunch in paint, but applied at once.
            RaceCar.speedX = -700000 - 20000 * GameUtil.nextRandom();

	    this.setFlag(45, false);
	    this.setFlag(6, false);
            // A pending action replaces the stake award below: 1 grants the boost, and 3 enters
            // mode 3 with a hidden ball for 1000 ms.
            if(this.pendingAction > 0)
            {
                if(this.pendingAction == 1)
                {
                    this.pendingAction = 0;
                    this.applyBonusBoost();
                    return;
                }
                if(this.pendingAction == 3)
                {
                    this.pendingAction = 0;
                    this.setFlag(7, false);
                    this.setFlag(8, false);
                    this.setMode(3);
                    this.lastHitTime = GameUtil.getElapsedTime();
                    this.pendingPenalty = true;
                    return;
                }
            }
            // The stake award needs a stake raised above 20000 since the last type 16 event;
            // otherwise only the small random award below runs.
            if(this.stake != 20000 && this.stake != this.lastStake)
            {
                    // A stake above 60000 is always paid in full and reset. Starting from 20000
                    // this takes seven raises: 24000, 28800, 34560, 41470, 49760, 59710, 71650.
                    if(this.stake > 60000)
                    {
                        MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(50)).concat(MessageBar.formatNumber(this.stake)), 9, 1, 0, 1);
                        RaceCar.posTicks += this.stake;
			this.stake = 20000;
                    }
                    else
                    {
                        int type = GameUtil.nextRandom() % 4;
                        int subType;
                        // When the player's flag 36 is already set, subType 5 becomes 4, so that
                        // award is not offered again.
                        if((subType = GameUtil.nextRandom() % 6) == 5 && GameUtil.slotFlags[this.currentPlayer][36])
                        {
                            subType = 4;
                        }
                        switch(type)  {
                        case 0:
                            if(subType > 2)
                            {
                                MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                            }
                            else
                            {
                                MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(49)), 9, 1, 0, 1);
                                RaceCar.posTicks += 50000;
                                RaceCar.bonus += 5000;
                            }
                            break;
                        case 1:
                            MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(123)), 9, 1, 0, 1);
                            RaceCar.bonus += 40000;
                            break;
                        case 2:
                            MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(50)).concat(MessageBar.formatNumber(this.stake)), 9, 1, 0, 1);
                            RaceCar.posTicks += this.stake;
			    this.stake = 20000;
                            break;
                        case 3:
                            switch(subType) {
                            case 0:
                            case 1:
                                if(!this.freeSpin)
                                {
                                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(124)), 9, 1, 0, 1);
                                    this.applyBonusBoost();
				    this.freeSpin = true;
                                    break;
                                }
                            case 2:
                            case 3:
                                if(this.tier < 3)
                                {
                                    this.setFlag(0, false);
                                    this.setFlag(1, false);
                                    this.setFlag(2, false);
                                    this.setFlag(41, true);
                                    this.setFlag(47, true);
                                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(125)), 9, 1, 0, 1);
                                    break;
                                }
                            case 4:
                                // The multiplier goes 1, 2, 4, 6, 8, and flag 36 + multiplier / 2
                                // lights one of flags 37 to 40 for each step.
                                if(RaceCar.bonusMultiplier < 8)
                                {
                                    if(RaceCar.bonusMultiplier == 1) { RaceCar.bonusMultiplier = 2; }
				    else { RaceCar.bonusMultiplier += 2; }
				    this.setFlag(36 + RaceCar.bonusMultiplier / 2, true);
                                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(38)).concat(new StringBuffer().append(RaceCar.bonusMultiplier).append("X").toString()), 9, 1, 0, 1);
                                    break;
                                }
                            case 5:
                                if(!GameUtil.slotFlags[this.currentPlayer][36])
                                {
                                    this.setFlag(36, true);
                                    GameUtil.slotFlags[this.currentPlayer][36] = true;
                                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(84)), 9, 1, 0, 1);
                                }
                                else
                                {
                                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                                }
                                break;
                            } // end switch subType
                        } // end switch type
                    }
            }
            else
            {
                int value = GameUtil.nextRandom() % 6;
                if(value > 2)
                {
                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                }
                else
                {
                    MessageBar.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(48)), 9, 1, 0, 1);
                    RaceCar.posTicks += 13130;
                    RaceCar.bonus += 1310;
                }
            }
            this.lastStake = this.stake;
        }
        // Tray hits are ignored during the 2000 ms lock. Each hit adds 530 and lights its tray,
        // events 20 to 23 mapping to flags 13 to 16.
        if(event.type >= 20 && event.type <= 23 && !this.awaitingDelay)
        {
            RaceCar.posTicks += 530;
            RaceCar.bonus += 50;
            int trayFlag = 13 + (event.type - 20);
            if(!GameUtil.slotUsed[trayFlag] && MessageBar.priority < 5)
            {
                    MessageBar.showMessage(GameUtil.getLine(95), 5, 0, 30, 0);
            }
            this.setFlag(trayFlag, true);
            int trayIdx;
            // Setting 100 on the first unlit tray ends the loop early, so trayIdx reaches 4 only
            // when all four are lit.
            for(trayIdx = 0; trayIdx < 4; trayIdx++)
            {
                if(!GameUtil.slotUsed[13 + trayIdx])
                {
                    trayIdx = 100;
                }
            }
            if(trayIdx < 100)
            {
                this.setFlag(44, true);
                RaceCar.posTicks += 30000;
                RaceCar.bonus += 3000;
                this.awaitingDelay = true;
                this.timerDeadline = GameUtil.getElapsedTime() + 2000L;
                // The multiplier rises one step; at 8 the step is replaced by another 30000
                // points.
                if(RaceCar.bonusMultiplier < 8)
                {
                    if(RaceCar.bonusMultiplier == 1) { RaceCar.bonusMultiplier = 2; }
		    else { RaceCar.bonusMultiplier += 2; }
		    this.setFlag(36 + RaceCar.bonusMultiplier / 2, true);
                }
                else
                {
                    RaceCar.posTicks += 30000;
                    RaceCar.bonus += 3000;
                }
                MessageBar.loadInfo(3);
                MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(38)).append(RaceCar.bonusMultiplier).append("X").toString(), 6, 3, 10, 4);
            }
        }
        // Lights 32 to 35 for events 24 to 27. When the hit light plus the three others would all
        // be lit, they are cleared and mode 2 starts instead.
        if(event.type >= 24 && event.type <= 27)
        {
            RaceCar.posTicks += 530;
            RaceCar.bonus += 50;
            int targetLight = 32 + (event.type - 24);
            int lightCount = 1;
            int idx;
            for(idx = 0; idx < 4; idx++)
            {
                if(32 + idx != targetLight && GameUtil.slotUsed[32 + idx])
                {
                    lightCount++;
                }
            }
            if(lightCount > 3)
            {
                if(idx < 100)
                {
                    for(int ix = 0; ix < 4; ix++)
                    {
                        this.setFlag(32 + ix, false);
                    }
                    this.setMode(2);
                }
            }
            else
            {
                this.setFlag(targetLight, true);
            }
        }
        // Each hit adds 3590 and lights the first unlit of 9 to 12.
        if(event.type >= 8 && event.type <= 11)
        {
	    MessageBar.loadInfo(5);
	    RaceCar.posTicks += 3590;
            RaceCar.bonus += 350;
            int lightIdx;
            // Setting 100 stops after lighting one of the first three; lighting the fourth leaves
            // lightIdx at 4.
            for(lightIdx = 0; lightIdx < 4; lightIdx++)
            {
                if(!GameUtil.slotUsed[9 + lightIdx])
                {
                    this.setFlag(9 + lightIdx, true);
                    if(lightIdx < 3)
                    {
                        lightIdx = 100;
                    }
                }
            }
            // lightIdx ends at 4 both when the fourth light was just lit and when all four were
            // already lit; both arm pendingAction 1 for the next type 16 event.
            if(lightIdx < 100)
            {
                MessageBar.showMessage(GameUtil.getLine(65), 8, 1, 0, 1);
                MessageBar.loadInfo(21);
                this.pendingAction = 1;
		this.setFlag(45, true);
            }
            else
            {
                MessageBar.showMessage(GameUtil.getLine(96), 5, 0, 30, 0);
            }
            SoundPlayer.notifyEvent(10, 1, false);
        }
        if(event.type >= 12 && event.type <= 14)
        {
            SoundPlayer.notifyEvent(10, 1, false);
            this.setFlag(6, true);
            RaceCar.posTicks += 3590;
            RaceCar.bonus += 350;
	    // Raises the stake by 20 percent and rounds down to a multiple of 10: 34560 becomes 41472
	    // and then 41470.
	    this.stake = this.stake * 12 / 10;
	    this.stake -= this.stake % 10;
            MessageBar.showMessage(new StringBuffer().append(GameUtil.getLine(40)).append(MessageBar.formatNumber(this.stake)).toString(), 3, 0, 15, 0);
        }
        // Uses up the free spin, asks for mode 1 through Level.nextMode, hides the ball and saves
        // the flags.
        if(event.type == 28 && this.freeSpin)
        {
            SoundPlayer.notifyEvent(10, 1, false);
	    this.freeSpin = false;
            Level.nextMode = 1;
            RaceCar.started = false;
            MessageBar.showMessage(GameUtil.getLine(41), 11, 1, 0, 1);
            this.setFlag(46, false);
	    this.setFlag(43, false);
            RaceCar.hidden = true;
            this.copyFlags();
        }
        // Every tenth hit, at 10, 20 and so on, pays 50000 instead of 3590.
        if(event.type >= 100 && event.type <= 104)
        {
            this.streak++;
            if(this.streak % 10 == 0)
            {
                MessageBar.showMessage("50.000", 6, 0, 1015, 0);
                RaceCar.posTicks += 50000;
                RaceCar.bonus += 5130;
            }
            else
            {
                MessageBar.showMessage(GameUtil.getLine(42), 4, 0, 1010, 3);
                RaceCar.posTicks += 3590;
                RaceCar.bonus += 350;
            }
        }
        // Four hits give the big award: the first lights 0 with tier 1, the second lights 1 with
        // tier 2, and the third sets tier 3, clears 0 to 2 and lights 41 and 47. The fourth finds
        // 47 lit and 0 and 1 clear, so tier becomes 4.
        if(event.type == 6 && this.pendingInput)
        {
	    MessageBar.loadInfo(10);
	    this.tier = 1;
	    if (GameUtil.slotUsed[47]) { this.tier = 4; }
            int flagIdx = 0;
            if(GameUtil.slotUsed[0])
            {
                this.tier = 2;
                flagIdx = 1;
            }
            if(GameUtil.slotUsed[1])
            {
                this.tier = 3;
                this.setFlag(0, false);
                this.setFlag(1, false);
                this.setFlag(2, false);
		this.setFlag(41, true);
                this.setFlag(47, true);
            }
            else
            {
                if(!GameUtil.slotUsed[41])
                {
                    this.setFlag(flagIdx, true);
                }
            }
            if(this.tier < 4)
            {
		RaceCar.posTicks += 5310;
                RaceCar.bonus += 530;
                if(4 - this.tier > 1)
                {
                    MessageBar.showMessage(new StringBuffer().append(4 - this.tier - 1).append(GameUtil.getLine(43)).toString(), 6, 1, 0, 1);
                }
                else
                {
                    MessageBar.showMessage(GameUtil.getLine(126), 7, 1, 0, 1);
                }
            }
            else
            {
                // The tier 4 award resets tier to 0, asks for mode 2 through Level.nextMode and
                // hides the ball after saving the flags.
                RaceCar.posTicks += 73010;
                RaceCar.bonus += 7300;
		this.tier = 0;
                Level.nextMode = 2;
                this.setFlag(0, false);
                this.setFlag(1, false);
                this.setFlag(2, false);
                this.setFlag(41, false);
                this.setFlag(47, false);
                this.copyFlags();
                RaceCar.started = false;
                RaceCar.hidden = true;
                MessageBar.showMessage(GameUtil.getLine(44), 11, 1, 0, 1);
            }
        }
        // Lights 3, then 4, then on the third hit clears 3 to 5 and lights 42; the fourth hit ends
        // the cycle and starts mode 1.
        if(event.type == 7 && this.pendingInput)
        {
            int flagIdx = 3;
            if(GameUtil.slotUsed[3])
            {
                flagIdx = 4;
            }
            if(GameUtil.slotUsed[4])
            {
                this.setFlag(3, false);
                this.setFlag(4, false);
                this.setFlag(5, false);
		this.setFlag(42, true);
            }
            else
            {
                if(!GameUtil.slotUsed[42])
                {
                    this.setFlag(flagIdx, true);
                }
            }
            // cycleCount counts hits from 0; hits 1 to 3 show 3, 2 and 1 remaining, and the fourth
            // starts mode 1 and sets it back to 0.
            this.cycleCount++;
            if(this.cycleCount < 4)
            {
                RaceCar.posTicks += 4990;
                RaceCar.bonus += 490;
                MessageBar.showMessage(new StringBuffer().append(4 - this.cycleCount).append(GameUtil.getLine(45)).toString(), 6, 1, 0, 1);
            }
            else
            {
		this.setFlag(42, false);
                this.setFlag(3, false);
                this.setFlag(4, false);
                this.setFlag(5, false);
                this.setMode(1);
                RaceCar.posTicks += 4990;
                RaceCar.bonus += 490;
                this.cycleCount = 0;
            }
        }
    }
    
    /**
     * Handles launch, nudge and type 2 events directly, in any state.
     */
    public final void onInput(InputEvent event)
    {
        this.eventType = event.type;
        // Outside the tally, a type 2 event either relaunches the ball or starts the state 5 tally
        // that paint steps through.
        if(event.type == 2 && RaceCar.state != 5)
        {
            // Within 240 paints of a plunger launch, outside state 4, this event relaunches the
            // ball instead of starting the tally.
            if(this.penaltyTimer > 0 && RaceCar.state != 4)
            {
                MessageBar.loadInfo(12);
                MessageBar.showMessage(GameUtil.getLine(46), 8, 0, 1025, 0);
                this.penaltyTimer = 0;
                this.onReset();
                RaceCar.started = false;
                RaceCar.speedY = -GameUtil.toFixed(120 + GameUtil.nextRandom());
                return;
            }
            MessageBar.priority = -1;
            GameUtil.vibrate(250);
	    // From state 0 the live flags are saved; from modes 1 to 3 the saved state 0 flags come
	    // back, and state 4 keeps the live ones.
	    if (RaceCar.state == 0) { this.copyFlags(); }
	    else { if (RaceCar.state != 4) this.restoreFlags(); }
	    
            // Clears this player's saved tray, 6, 32 to 35 and multiplier lights, so they do not
            // carry over to the next ball.
            GameUtil.slotFlags[this.currentPlayer][13] = false;
            GameUtil.slotFlags[this.currentPlayer][14] = false;
            GameUtil.slotFlags[this.currentPlayer][15] = false;
            GameUtil.slotFlags[this.currentPlayer][16] = false;
	    GameUtil.slotFlags[this.currentPlayer][6] = false;
            GameUtil.slotFlags[this.currentPlayer][32] = false;
            GameUtil.slotFlags[this.currentPlayer][33] = false;
            GameUtil.slotFlags[this.currentPlayer][34] = false;
            GameUtil.slotFlags[this.currentPlayer][35] = false;
	    GameUtil.slotFlags[this.currentPlayer][37] = false;
	    GameUtil.slotFlags[this.currentPlayer][38] = false;
	    GameUtil.slotFlags[this.currentPlayer][39] = false;
	    GameUtil.slotFlags[this.currentPlayer][40] = false;
	    
            RaceCar.frozen = true;
            SoundPlayer.notifyEvent(11, 1, true);
            // The tally starts at step 0 with its clock at the current time, so its first message
            // appears 1500 ms later unless a key is pressed.
            RaceCar.state = 5;
            this.lastStageTime = GameUtil.getElapsedTime();
            this.bonusStep = 0;
            return;
        }
        // Types 29 to 36 push the ball by twice the event's direction and types 37 to 44 pull it
        // the opposite way.
        if(this.eventType >= 29 && this.eventType <= 36)
        {
            RaceCar.speedX += 2 * event.dirX;
            RaceCar.speedY += 2 * event.dirY;
        }
        if(this.eventType >= 37 && this.eventType <= 44)
        {
            RaceCar.speedX -= 2 * event.dirX;
            RaceCar.speedY -= 2 * event.dirY;
        }
        // A launch restarts the 20-paint grace count that paint uses for plunger releases.
        if(this.eventType == 1)
        {
            MessageBar.loadInfo(13);
            this.graceTicks = 20;
            if(RaceCar.plungerReleased)
            {
                RaceCar.plungerReleased = false;
                // Power is capped at 35, so even a release of 50 gives speedY = -toFixed(350 +
                // random); a launch also arms the 240-paint relaunch window.
                if(RaceCar.plungerPower > 35) {RaceCar.plungerPower = 35;}
                RaceCar.speedY = -GameUtil.toFixed(10 * RaceCar.plungerPower + GameUtil.nextRandom());
                this.penaltyTimer = 240;
                RaceCar.plungerPower = 0;
                RaceCar.plungerFrames = 0;
            }
        }
    }
    
    /**
     * True for types below 20 or above 44, except type 2: 16 and 45 pass, while 2, 20 and 44 do
     * not.
     */
    public final boolean acceptsEvent(InputEvent event)
    {
        return (event.type < 20 || event.type > 44) && event.type != 2;
    }
}
