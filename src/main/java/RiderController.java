public final class RiderController
{
	/**
	 * Returns -1 or 1 for the side of the line (x0,y0)-(x1,y1) that (px,py) lies on, and 0 when
	 * the three points are collinear.
	 */
	private static int sideOfLine(int x0, int y0, int x1, int y1, int px, int py)
	{
		int cross = (x1 - x0) * (py - y0) - (px - x0) * (y1 - y0);
		if(cross > 0)
			return -1;
		if(cross < 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Moves clock.gate past a gate the rider crosses and returns whether one was crossed. Gate
	 * rows hold endpoints in slots 0 to 3 and a type in slot 6. Rider 0 tests which side of the
	 * gate a point near it lies on. Other riders test whether a probe line through them intersects
	 * the gate.
	 */
	public static boolean stepAlongTrack(Clock clock, boolean horizontalProbe)
	{
		long now = 0L;
		boolean crossed = false;
		int ax = clock.x;
		// The default probe is vertical, 66 units long and centred on the rider.
		int ay = clock.y + 33;
		int bx = clock.x;
		int by = clock.y - 33;
		short segmentType = TrackLoader.gates[clock.gate][6];
		short gateX1 = TrackLoader.gates[clock.gate][0];
		short gateY1 = TrackLoader.gates[clock.gate][1];
		short gateX2 = TrackLoader.gates[clock.gate][2];
		short gateY2 = TrackLoader.gates[clock.gate][3];
		if(clock.slot == 0)
		{
			int px = 0;
			if(segmentType == 1)
			{
				// On type-1 gates the test point's x offset depends on frame: frames 3 to 9
				// use +45, the rest -35.
				if(clock.frame > 2 && clock.frame < 10)
					px = 45;
				else
					px = -35;
				px += clock.x;
			}else
			{
				px = clock.x + 19;
			}
			int py = clock.y + 17;
			// This is twice the signed area of the gate and the point, and its sign gives the
			// side. Scaling by 1000 keeps the sign but overflows sooner.
			int side = (((gateX1 * (gateY2 - py)) + (gateX2 * (py - gateY1))) + (px * (gateY1 - gateY2))) * 1000;
			if(side < 0)
			{
				if(segmentType == 1)
				{
					clock.mode = 7;
					if(gateY1 > gateY2)
						clock.facingLeft = true;
					else
						clock.facingLeft = false;
					if(clock.facingLeft)
					{
						RiderRegistry.getLayer(clock.slot).frameIndex = 25;
						RiderRegistry.getLayer(clock.slot).mirror = -128;
					} else
                    {
						RiderRegistry.getLayer(clock.slot).frameIndex = 25;
						RiderRegistry.getLayer(clock.slot).mirror = 0;
                    }
				}
				clock.gate++;
				clock.gatesPassed++;
				now = GameData.clock;
				crossed = true;
				// The gate wraps after the last gate. Reaching gate 1 therefore means gate 0
				// was just passed and a lap ends.
				if(clock.gate == TrackLoader.gates.length)
					clock.gate = 0;
				if(clock.gate == 1)
				{
					if(clock.slot == 0)
					{
						// skipNextLap is set when rider 0 backed over gate 0, so crossing it again
						// counts no lap.
						if(!clock.skipNextLap)
						{
							// lapStart briefly holds this lap's time, then the race time at the end of the lap.
							clock.lapStart = (int)((now - Clock.startTime) - clock.lapStart);
							clock.bestLap = clock.lapStart >= clock.bestLap ? clock.bestLap : clock.lapStart;
							clock.lapStart = (int)(now - Clock.startTime);
							GameData.lapsDone++;
							if(GameData.lapsDone > GameData.laps)
								GameData.lapsDone = GameData.laps;
							System.gc();
						} else
						{
							clock.skipNextLap = false;
						}
					} else
					{
						clock.lapStart = (int)((now - Clock.startTime) - clock.lapStart);
						clock.bestLap = clock.lapStart >= clock.bestLap ? clock.bestLap : clock.lapStart;
						clock.lapStart = (int)(now - Clock.startTime);
					}
				}
				// The race ends once every gate has been passed laps times. For example, 12
				// gates over 3 laps finish at count 36.
				if(clock.gatesPassed == TrackLoader.gates.length * GameData.laps)
				{
					clock.raceTime = (int)(now - Clock.startTime);
				}
                if(clock.slot == 0)
					GameData.currentGate = clock.gate;
			}
            else
			{
				// check whether the rider went back across the previous gate
				int checkSegment = clock.gate;
				// Step back one gate with wrap, so gate 0 checks the last gate.
				if(checkSegment < 1)
					checkSegment += TrackLoader.gates.length;
				checkSegment--;
				gateX1 = TrackLoader.gates[checkSegment][0];
				gateY1 = TrackLoader.gates[checkSegment][1];
				gateX2 = TrackLoader.gates[checkSegment][2];
				gateY2 = TrackLoader.gates[checkSegment][3];
				px = clock.x + 19;
				py = clock.y + 17;
				side = (((gateX1 * (gateY2 - py)) + (gateX2 * (py - gateY1))) + (px * (gateY1 - gateY2))) * 1000;
				if(side > 0)
				{
					// Setting gate to the gate count makes the decrement land on the last gate.
					// Backing over gate 0 also arms skipNextLap.
					if(clock.gate < 1)
						clock.gate = (short)TrackLoader.gates.length;
					if(checkSegment == 0)
						clock.skipNextLap = true;
					clock.gate--;
					clock.gatesPassed--;
				}
            }
		} else
		{
			// A vertical probe cannot properly cross a gate parallel to it, so the horizontal
			// probe covers that case.
			if(horizontalProbe)
			{
				ax = clock.x + 33;
				ay = clock.y;
				bx = clock.x - 33;
				by = clock.y;
			}
			// Intersection needs each segment's endpoints on different sides of the other line. A
			// 0 differs from -1 and 1, so an endpoint touching a line counts as a crossing.
			boolean gateCrossesProbe = sideOfLine(ax, ay, bx, by, gateX1, gateY1) != sideOfLine(ax, ay, bx, by, gateX2, gateY2);
			boolean probeCrossesGate = sideOfLine(gateX1, gateY1, gateX2, gateY2, ax, ay) != sideOfLine(gateX1, gateY1, gateX2, gateY2, bx, by);
			if(gateCrossesProbe && probeCrossesGate)
			{
				if(segmentType == 1)
				{
					clock.mode = 7;
					if(gateY1 > gateY2)
						clock.facingLeft = true;
					else
						clock.facingLeft = false;
					if(clock.facingLeft)
					{
						RiderRegistry.getLayer(clock.slot).frameIndex = 25;
						RiderRegistry.getLayer(clock.slot).mirror = -128;
					}else
                    {
						RiderRegistry.getLayer(clock.slot).frameIndex = 25;
						RiderRegistry.getLayer(clock.slot).mirror = 0;
                    }
				}
				clock.gate++;
				clock.gatesPassed++;
				now = GameData.clock;
				crossed = true;
				if(clock.gate == TrackLoader.gates.length)
					clock.gate = 0;
				if(clock.gate == 1)
				{
					clock.lapStart = (int)((now - Clock.startTime) - clock.lapStart);
					clock.bestLap = clock.lapStart >= clock.bestLap ? clock.bestLap : clock.lapStart;
					clock.lapStart = (int)(now - Clock.startTime);
					if(clock.slot == 0)
					{
						GameData.lapsDone++;
						if(GameData.lapsDone > GameData.laps)
							GameData.lapsDone = GameData.laps;
					}
				}
				if(clock.gatesPassed == TrackLoader.gates.length * GameData.laps)
				{
					clock.raceTime = (int)(now - Clock.startTime);
				}
			}
		}
		if(crossed)
			return true;
		else
			return false;
	}


	
	public static short computeHeading(Clock clock, int lookAhead)
	{
		int target = 0;
		int dx = 0;
		int dy = 0;
		// The horizontal probe runs only when the first call passed no gate.
		boolean crossed = stepAlongTrack(clock, false);
		if(!crossed)
			crossed = stepAlongTrack(clock, true);
		// Only an exact overshoot by one wraps, so gate + lookAhead must not exceed the gate
		// count.
		target = clock.gate + lookAhead;
		if(target == TrackLoader.gates.length)
			target = 0;
		dx = 0;
		dy = 0;
		// Slot 5 picks the aim point on the gate. A value of 0 means the midpoint, 1 a quarter of
		// the way from the first end, and anything else three quarters. For ends at x 100 and 180
		// these give 140, 120 and 160.
		if(TrackLoader.gates[target][5] == 0)
		{
			dx = (TrackLoader.gates[target][2] - TrackLoader.gates[target][0]) / 2;
			dx += TrackLoader.gates[target][0];
			dx -= clock.x;
			dy = (TrackLoader.gates[target][3] - TrackLoader.gates[target][1]) / 2;
			dy += TrackLoader.gates[target][1];
			dy -= clock.y;
		} else
		if(TrackLoader.gates[target][5] == 1)
		{
			dx = (TrackLoader.gates[target][2] - TrackLoader.gates[target][0]) / 4;
			dx += TrackLoader.gates[target][0];
			dx -= clock.x;
			dy = (TrackLoader.gates[target][3] - TrackLoader.gates[target][1]) / 4;
			dy += TrackLoader.gates[target][1];
			dy -= clock.y;
        }else
		{
			// Division runs before the multiply, so a span of 82 gives 60, not 61.
			dx = (TrackLoader.gates[target][2] - TrackLoader.gates[target][0]) / 4 * 3;
			dx += TrackLoader.gates[target][0];
			dx -= clock.x;
			dy = (TrackLoader.gates[target][3] - TrackLoader.gates[target][1]) / 4 * 3;
			dy += TrackLoader.gates[target][1];
			dy -= clock.y;
		}
		clock.distanceSq = dx * dx + dy * dy;
		int xZone;
		// Zone 1 lies beyond +turnThreshold, zone 2 beyond -turnThreshold, and zone 3 inside the
		// band.
		if(dx > clock.turnThreshold)
			xZone = 1;
		else
		if(dx < -clock.turnThreshold)
			xZone = 2;
		else
			xZone = 3;
		int yZone;
		if(dy > clock.turnThreshold)
			yZone = 1;
		else
		if(dy < -clock.turnThreshold)
			yZone = 2;
		else
			yZone = 3;
		// The nine zone pairs map to even headings 0 to 14. Inside the band on both axes, the
		// current frame is kept.
		if(xZone == 1 && yZone == 1)
			clock.heading = 4;
		else
		if(xZone == 1 && yZone == 2)
			clock.heading = 8;
		else
		if(xZone == 1 && yZone == 3)
			clock.heading = 6;
		else
		if(xZone == 2 && yZone == 1)
			clock.heading = 0;
		else
		if(xZone == 2 && yZone == 2)
			clock.heading = 12;
		else
		if(xZone == 2 && yZone == 3)
			clock.heading = 14;
		else
		if(xZone == 3 && yZone == 1)
			clock.heading = 2;
		else
		if(xZone == 3 && yZone == 2)
			clock.heading = 10;
		else
		if(xZone == 3 && yZone == 3)
			clock.heading = clock.frame;
		else
			clock.heading = clock.frame;
		return clock.heading;
	}

	/**
	 * Sets the mode from the gap between heading and current frame. Mode 7, set on
	 * crossing a type-1 gate, is left unchanged.
	 */
	public static void updateRiderState(Clock clock)
	{
		computeHeading(clock, 0);
		int diff = clock.heading - clock.frame;
		// A gap beyond 8 has its sign flipped so the turn goes the other way. For example, heading
		// 14 from frame 0 is treated as -14.
		if(diff > 8 || diff < -8)
			diff *= -1;
		if(clock.mode != 7)
		{
			// A gap above 1 gives mode 1 and a gap of exactly 1 gives mode 3. Negative gaps give
			// modes 2 and 6. No gap stops turning.
			if(diff > 0)
			{
				if(diff > 1)
				{
					clock.turning = true;
					clock.mode = 1;
				} else
                {
					clock.turning = true;
					clock.mode = 3;
				}
            } else
			if(diff < 0)
			{
				if(diff < -1)
				{
					clock.turning = true;
					clock.mode = 2;
				} else
                {
					clock.turning = true;
					clock.mode = 6;
                }
			} else
			{
				clock.turning = false;
				clock.mode = 0;
				clock.stepCount = 0;
			}
		}
	}
}
