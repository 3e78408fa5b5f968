public final class RaceCar
{
	public int FLIPPER_POWER = 26000;
	public final static int BALL_RADIUS = GameUtil.toFixed(25);

	public static Level renderer;
	public static FlipFrame[] flippers;
	public static GameUtil renderQueue = null;

	public static int speedX, speedY;
	public static int lastSpeedX, lastSpeedY;
	public static int posX, posY;
	public static int worldX, worldY;
	public static boolean started = false;
	public static int gravityMode = 0;
	public static int holdState;

	public static int easeSteps;
	public static int easeTarget;
	public static boolean easing;
	public static int easeValue;

	public static int raceStarted, lapCount, state, plungerFrames;
	public static boolean plungerReleased;
	public static boolean frozen = false, enabled = true, hidden = false, animating = false;
	public static int posTicks, bonus, scoreBase, plungerPower;
	public static int gridsCleared, batsHit = 0;

	public static int cellsCleared, bonusMultiplier;

	public static PinballCanvas sound;

	public int alpha;
	public int frameCount;
	public int iterations, minDrift, maxDrift, gripFactor, dampFactor, gearRatio, segmentIndex, offsetX, offsetY, velX, velY, relX, relY;
	public boolean nudgeHeld;
	public static int lastAction;
	public static long lastNudgeTime;
	public int radius, projection, lastProjection, normA, normB, normC, normD, slip, substep;
	public boolean done;

	// Animation state
	private static boolean animStart;
	private static int animRail, railStep;
	private int animDx, animDy;

	public final void release()
	{
		flippers = null;
		renderer = null;
		if(renderQueue != null)
			renderQueue.dispose();

		renderQueue = null;
		System.gc();
	}

	public final void load(int table, PinballCanvas midlet, boolean firstInit)
	{
		if(renderQueue == null)
			renderQueue = new GameUtil();

		if(table >= 0)
		{
			renderQueue.init(table, firstInit);
			renderer.onEnter(firstInit);
		}

		if(table == 0)
		{
			posX = GameUtil.toFixed(910);
			posY = GameUtil.toFixed(1500);
			easeValue = 0;
		}
		else
		{
			posX = GameUtil.toFixed(800);
			posY = GameUtil.toFixed(100);
			easeValue = GameUtil.toFixed(1200);
		}
		speedX = 0;
		speedY = 0;
		started = false;
		gravityMode = 1;
		easeSteps = 30;
		easing = true;
		easeTarget = posY;
		lapCount = 0;
		gridsCleared = 0;
		animating = false;
		alpha = 255;

		maxDrift = 60000;
		minDrift = 30000;
		gripFactor = 48366;
		dampFactor = 63570;
		iterations = 12;
		gearRatio = 10000;
		
		// These values replace the iterations and gearRatio set just above, so the last pair is
		// the one used.
		iterations = 12;
		gearRatio = 6500;

		if(firstInit)
		{
			frameCount = 0;
			posTicks = 0;
			bonus = 0;
			state = 0;
			plungerFrames = 0;
			plungerReleased = false;
		}
		updateStart();
		holdState = 1;
	}

	public final void updateStart()
	{
		if(raceStarted > 0 && (started == false || holdState == 1))
		{
			started = true;
			holdState = 0;
		}
	}

	public final boolean hitFlipper(int id)
	{
		int scale = 327680;
		id -= 1000;
		if(flippers[id].isFlipped == false)
			return false;

		if(flippers[id].kind < 2)
		{
			if(speedY > 0)
				speedY = GameUtil.multiply(speedY, -45875);
		}
		else if(speedX < 0)
			speedX = GameUtil.multiply(speedX, -65536);
		speedY = GameUtil.multiply(speedY, gripFactor);

		if(flippers[id].kind == 0)
		{
			// scale starts at 5.0 and grows with the contact distance from the piece's pivot; the
			// >> 19 turns that distance into a segment step of 8.0 units.
			scale += relX - flippers[id].groupId;
			segmentIndex = flippers[id].extra + 18 - (relX - flippers[id].groupId >> 19);
		}
		else if(flippers[id].kind == 1)
		{
			scale += flippers[id].groupId - relX;
			segmentIndex = flippers[id].extra + 18 - (flippers[id].groupId - relX >> 19);
		}
		else if(flippers[id].kind == 2)
		{
			scale += relY - flippers[id].groupSize;
			segmentIndex = flippers[0].extra + 20;
		}

		// Fold in FLIPPER_POWER; at 26000 that is about 0.4, so a contact right at the pivot gives
		// about 2.0.
		scale = GameUtil.multiply(scale, FLIPPER_POWER);
		if(segmentIndex > 19)
			segmentIndex = 19;
		if(segmentIndex < 0)
			segmentIndex = 0;

		// Two segment indices share one entry in points, so the 0..19 clamp maps onto entries
		// 0..9.
		InputEvent seg = flippers[id].points[segmentIndex / 2];
		if(flippers[id].kind < 2)
		{
			speedX += GameUtil.multiply(GameUtil.multiply(seg.dirX, scale), 85197);
			speedY += GameUtil.multiply(GameUtil.multiply(seg.dirY, scale), 85197);
		}
		else
		{
			speedX += GameUtil.multiply(GameUtil.multiply(seg.dirX, scale), 98304);
			speedY += GameUtil.multiply(GameUtil.multiply(seg.dirY, scale), 78643);
		}

		// Place the ball BALL_RADIUS (25.0) off the piece along the normal of its current position
		// so the next pick does not hit it again.
		seg = flippers[id].points[flippers[id].extra / 2];
		posX = relX + GameUtil.multiply(seg.dirX, BALL_RADIUS);
		posY = relY + GameUtil.multiply(seg.dirY, BALL_RADIUS);

		return true;
	}

	public final int findContact()
	{
		if(frozen)
			return 255;

		int bestDist = 6553600;
		int target = 255;

		// 1311 is about 1/50 in 16.16, so each grid cell covers 50 world units measured from the
		// ball's edge.
		int gx = GameUtil.multiply(worldX - BALL_RADIUS, 1311);
		int gy = GameUtil.multiply(worldY - BALL_RADIUS, 1311);
		int cellX = GameUtil.fromFixed(gx);
		int cellY = GameUtil.fromFixed(gy);

		// The ball must be inside the collision grid
		if(cellY < 0 || cellX < 0 || cellX > 21)
		{
			renderer.onReset();
			return target;
		}

		// Calculate index into flat grid array
		final int cellStart = (cellY * renderer.columns) + cellX;

		// Check every wall in this grid cell
		for(int slot = 0; renderer.cellAt(cellStart, slot) != 255; slot++)
		{
			final int wallId = renderer.cellAt(cellStart, slot);
			InputEvent obj;
			int id = wallId;
			boolean showTrail = false;

			// IDs from 200 up refer to flipper pieces
			if(wallId >= 200)
			{
				id = wallId - 200;
				int flipper = id / 10;
				int piece = id - (flipper * 10);

				if(piece == 0)
					showTrail = true;

				// Piece 0 always counts; piece 3 only counts while extra is above 6; any other
				// piece is skipped.
				if(piece == 3 && flippers[flipper].extra > 6)
				{
					// piece 3 only counts once the flipper is raised past 6
				}
				else if(piece > 0)
					continue;

				if(piece != 0 && piece != 3)
					id = 0;
				else
					id = 1000 + flipper;

				obj = flippers[flipper].points[flippers[flipper].extra / 2];
			}
			// Static wall
			else
				obj = renderer.tileObjects[wallId];

			// Quick reject: ball is outside wall segment bounds (AABB)
			if(obj.x1 > (worldX + BALL_RADIUS + 65536) && obj.x2 > (worldX + BALL_RADIUS + 65536))
				continue;

			if(obj.x1 < (worldX - BALL_RADIUS - 65536) && obj.x2 < (worldX - BALL_RADIUS - 65536))
				continue;

			if(obj.y1 > (worldY + BALL_RADIUS + 65536) && obj.y2 > (worldY + BALL_RADIUS + 65536))
				continue;

			if(obj.y1 < (worldY - BALL_RADIUS - 65536) && obj.y2 < (worldY - BALL_RADIUS - 65536))
				continue;

			// Skip walls whose dot product with the ball velocity is positive, unless showTrail is set
			if(!(GameUtil.multiply(velX, obj.dirX) + GameUtil.multiply(velY, obj.dirY) <= 0 || showTrail))
				continue;

			// Perpendicular distance from ball to wall line
			int dist = GameUtil.multiply(worldX, obj.dirX) + GameUtil.multiply(worldY, obj.dirY);
			dist -= obj.data;
			// Only contacts between the wall line and one ball radius (BALL_RADIUS) in front of it
			// count.
			if(dist < 0 || dist > BALL_RADIUS)
				continue;

			// Find closest point ON the wall to the ball
			int px = worldX - GameUtil.multiply(dist, obj.dirX);
			int py = worldY - GameUtil.multiply(dist, obj.dirY);
			// Check if that closest point is actually within the wall segment bounds
			if(!inRange(px, obj.x1, obj.x2) || !inRange(py, obj.y1, obj.y2))
				continue;

			// Notify render queue that this wall was hit
			if(obj.type > 0)
			{
				if(obj.type == 6 || obj.type == 7)
				{
					// Hit types 6 and 7 record the speed with its axes swapped before the hit is
					// queued.
					lastSpeedX = speedY;
					lastSpeedY = speedX;
				}

				renderQueue.add(obj);
			}

			// Is this wall the closest we've found so far?
			if(renderer.acceptsEvent(obj) && (target == 255 || dist < bestDist))
			{
				bestDist = dist;
				target = id;
				relX = px;
				relY = py;
				offsetX = obj.dirX;	// Store wall direction for collision response
				offsetY = obj.dirY;
			}
		}

		return target;
	}

	public final void update(boolean left, boolean right, final boolean nudge)
	{
		if(state == 4)
		{
			left = false;
			right = false;
		}

		if(nudge && !nudgeHeld && started && state != 4 && state != 5)
		{
			GameUtil.vibrate(100);
			long now = GameUtil.getElapsedTime();
			// A second press within one second ends the run (state 4); within five seconds the
			// next window is pushed out, twice the time left, so repeat presses get harder to
			// repeat.
			if(now - lastNudgeTime < 1000L)
			{
				state = 4;
				lastNudgeTime = 0L;
				MessageBar.showMessage(GameUtil.getLine(78), 20, 0, 1999, 0);
				bonusMultiplier = 0;
				MessageBar.loadInfo(27);
				renderer.copyFlags();
				renderer.clearFlags();
			}
			else if(now - lastNudgeTime < 5000L)
			{
				MessageBar.readyUntil = now + 1000L;
				lastNudgeTime = now + (5000L - (now - lastNudgeTime)) * 2L;
				MessageBar.loadInfo(26);
			}
			else
				lastNudgeTime = now;

			int sx = speedX;
			if(sx < 0)
				sx = -speedX;

			int sy = speedY;
			if(sy < 0)
				sy = -speedY;

			// A mostly vertical push (|speedY| at least twice |speedX|) goes sideways toward the
			// middle; otherwise it goes upward.
			if(sy < sx * 2)
			{
				speedY -= 700000;
				lastAction = 1;
			}
			else if(posX < 31719424)
			{
				speedX += 300000;
				lastAction = 2;
			}
			else
			{
				speedX -= 300000;
				lastAction = 3;
			}
		}
		nudgeHeld = nudge;

		renderer.paint(left, right);

		for(substep = 0; substep < iterations; substep++)
		{
			// Update the flippers from input
			if(enabled)
			{
				for(int idx = 0; idx < flippers.length; idx++)
				{
					// Held pieces move one step a substep up to 19 and are marked flipped only
					// while moving; released pieces fall back to 0.
					if(((left && flippers[idx].isValid) || (right && !flippers[idx].isValid)) && flippers[idx].extra < 19)
					{
						flippers[idx].extra++;
						flippers[idx].isFlipped = true;
					}
					else
						flippers[idx].isFlipped = false;

					if((!left && flippers[idx].isValid) || (!right && !flippers[idx].isValid))
					{
						if(flippers[idx].extra > 0)
							flippers[idx].extra--;
					}
				}
			}

			if(started)
			{
				if(animating)
				{
					stepAnimation();
					renderQueue.flush();
				}
				else
				{
					// Gravity-like pull per substep: mode 1 gives 1.2 times and modes above 1 give
					// 0.6 times the base.
					int accel = GameUtil.multiply(minDrift, gearRatio);
					if(gravityMode == 1)
						accel = GameUtil.multiply(accel, 78643);
					if(gravityMode > 1)
						accel = GameUtil.multiply(accel, 39322);

					speedY += accel;
					// While holdState is 1 the ball stays held in place even after started is set.
					if(holdState == 1)
					{
						speedX = 0;
						speedY = 0;
					}

					worldX = GameUtil.multiply(speedX, gearRatio);
					worldX += posX;
					worldY = GameUtil.multiply(speedY, gearRatio);
					worldY += posY;

					// Drop the fraction before squaring so sx*sx + sy*sy stays within int range;
					// radius comes back in whole units shifted to 16.16, so speeds under 1.0 give
					// zero.
					int sx = speedX >> 16; // truncate for sqrt
					int sy = speedY >> 16;
					radius = GameUtil.sqrt(sx * sx + sy * sy, false);
					radius <<= 16;

					// 655 is about 0.01 in 16.16; since radius is a whole number shifted left,
					// this only passes once the magnitude reaches 1.0, which also keeps the
					// divides below away from zero.
					if(radius >= 655)
					{
						velX = GameUtil.fixedDiv(speedX, radius);
						velY = GameUtil.fixedDiv(speedY, radius);
						slip = GameUtil.multiply(radius, gearRatio);

						done = false;
						// Each pass ends with done set, so the loop handles at most one contact
						// per substep.
						while(!done)
						{
							alpha = findContact();
							if(alpha == 255)
							{
								posX = worldX;
								posY = worldY;
								done = true;
								continue;
							}

							if(alpha >= 1000 && hitFlipper(alpha))
							{
								// Clamp to plus or minus 250.0 after a flipper kick so a stacked
								// impulse cannot push the ball through walls on the next substep.
								if(speedX > 16384000)
									speedX = 16384000;
								if(speedY > 16384000)
									speedY = 16384000;
								if(speedX < -16384000)
									speedX = -16384000;
								if(speedY < -16384000)
									speedY = -16384000;
								done = true;
								continue;
							}

							projection = GameUtil.multiply(velX, offsetX) + GameUtil.multiply(velY, offsetY);

							// Below -maxDrift the hit is hard enough to bounce; otherwise the ball
							// slides along the wall and keeps its tangential speed.
							if(GameUtil.multiply(slip, projection) > -maxDrift)
							{
								worldX = GameUtil.multiply(offsetX, BALL_RADIUS + 65536);
								worldX += relX;
								worldY = GameUtil.multiply(offsetY, BALL_RADIUS + 65536);
								worldY += relY;
								normA = -(GameUtil.multiply(offsetX, relX) + GameUtil.multiply(offsetY, relY));
								normB = GameUtil.multiply(offsetX, relX + speedX) + GameUtil.multiply(offsetY, relY + speedY);
								normB += normA;
								normC = GameUtil.multiply(offsetX, offsetX) + GameUtil.multiply(offsetY, offsetY);
								normD = GameUtil.fixedDiv(-normB, normC);

								// Push speed back along the wall normal: normD is minus the normal
								// component of (speed + contact point) plus the wall offset, over
								// the squared normal length, so the ball's next step ends on the
								// wall line instead of inside it.
								speedX += GameUtil.multiply(offsetX, normD);
								speedY += GameUtil.multiply(offsetY, normD);

								speedX = GameUtil.multiply(speedX, dampFactor);
								speedY = GameUtil.multiply(speedY, dampFactor);

								posX = worldX;
								posY = worldY;
								done = true;
								continue;
							}

							relX += GameUtil.multiply(offsetX, BALL_RADIUS + 65536);
							relY += GameUtil.multiply(offsetY, BALL_RADIUS + 65536);

							lastProjection = projection;
							// Jitter the wall normal by a factor of 255 * (248..), close to one in
							// 16.16, so repeated bounces off the same wall do not follow an
							// identical path.
							offsetX = GameUtil.multiply(offsetX, 255 * (248 + GameUtil.nextRandom()));
							offsetY = GameUtil.multiply(offsetY, 255 * (248 + GameUtil.nextRandom()));

							// Reflect the unit velocity about the jittered normal (v - 2(n.v)n,
							// negated), rescale by the speed magnitude, and damp by gripFactor
							// weighted by that axis of the normal; the sign branch keeps the
							// damping term below 1.0.
							if(offsetX >= 0)
								speedX = GameUtil.multiply(-GameUtil.multiply(GameUtil.multiply(offsetX, lastProjection) * 2 - velX, radius), 65536 - GameUtil.multiply(offsetX, gripFactor));
							else
								speedX = GameUtil.multiply(-GameUtil.multiply(GameUtil.multiply(offsetX, lastProjection) * 2 - velX, radius), 65536 + GameUtil.multiply(offsetX, gripFactor));

							if(offsetY >= 0)
								speedY = GameUtil.multiply(-GameUtil.multiply(GameUtil.multiply(offsetY, lastProjection) * 2 - velY, radius), 65536 - GameUtil.multiply(offsetY, gripFactor));
							else
								speedY = GameUtil.multiply(-GameUtil.multiply(GameUtil.multiply(offsetY, lastProjection) * 2 - velY, radius), 65536 + GameUtil.multiply(offsetY, gripFactor));

							posX = relX;
							posY = relY;
							done = true;
							continue;
						}

						renderQueue.flush();
					}
				}
			}
		}

		frameCount++;
	}

	public static final boolean inRange(int val1, int min, int max)
	{
		// Order-independent bounds test that allows 2.0 units past either end, so near-axis walls
		// whose min and max are almost equal still match.
		if(min >= max && val1 >= max - 131072 && val1 <= min + 131072)
			return true;
		if(min < max && val1 >= min - 131072 && val1 <= max + 131072)
			return true;

		return false;
	}

	public static final void startAnimation(int rail)
	{
		if(animating)
			return;

		animating = true;
		animStart = true;
		animRail = rail;
		railStep = 0;
	}

	private void stepAnimation()
	{
		if(!animating)
			return;

		if(animStart)
		{
			if(railStep > 0)
			{
				posX = renderer.railX[animRail][railStep - 1];
				posY = renderer.railY[animRail][railStep - 1];
			}
			if(railStep == 1)
				hidden = false;

			animDx = renderer.railX[animRail][railStep] - posX;
			animDy = renderer.railY[animRail][railStep] - posY;

			// Normalize direction vector
			int sx = animDx >> 16; // truncate for sqrt
			int sy = animDy >> 16;
			// A leg under 1.0 unit long gives mag 0 here and the divide depends on GameUtil for a
			// zero divisor.
			int mag = GameUtil.sqrt(sx * sx + sy * sy, false) << 16;
			animDx = GameUtil.fixedDiv(animDx, mag);
			animDy = GameUtil.fixedDiv(animDy, mag);
			// Each step moves 15 * gearRatio along the leg; the clamps below stop it at the
			// waypoint, so every leg ends exactly on it.
			animDx = GameUtil.multiply(animDx, gearRatio * 15);
			animDy = GameUtil.multiply(animDy, gearRatio * 15);

			animStart = false;
		}

		posX += animDx;
		if(animDx > 0 && posX > renderer.railX[animRail][railStep] || animDx < 0 && posX < renderer.railX[animRail][railStep])
			posX = renderer.railX[animRail][railStep];

		posY += animDy;
		if(animDy > 0 && posY > renderer.railY[animRail][railStep] || animDy < 0 && posY < renderer.railY[animRail][railStep])
			posY = renderer.railY[animRail][railStep];

		if(posX == renderer.railX[animRail][railStep] && posY == renderer.railY[animRail][railStep])
		{
			animStart = true;
			railStep++;
			if(railStep >= renderer.railX[animRail].length)
			{
				railStep = 0;
				speedX = 0;
				speedY = 0;
				animating = false;
				animStart = false;
			}
		}
	}

	public static final int getCameraY()
	{
		if(!started && easing)
		{
			// Each frame the camera covers 1/easeSteps of the gap; once the step is under about
			// 2.6 units it retargets to the ball and goes faster, with 15 steps.
			int step = (easeTarget - easeValue) / easeSteps;
			easeValue += step;
			if(step < 170000 && step > -170000)
			{
				easeSteps = 15;
				easeTarget = posY;
			}
			return easeValue;
		}
		easing = false;
		return posY + speedY;
	}

	public static final int getCameraX()
	{
		// A far-off value moves the camera target off screen while hidden is set.
		if(hidden)
			return -100000000;
		return posX;
	}

	public static final int getDisplayY()
	{
		return posY;
	}
}
