/**
 * One craft's movement and animation state. Velocities and offsets are 8.8 fixed point, so
 * velocityX >> 8 is the whole-unit value. startTime is static and shared by every instance.
 */
public final class Clock {
    /**
     * Set to 1 by reset and carried over by copy. No other method in this class changes it.
     */
    public short position;
    /**
     * update reads this value while turning. Modes 3 and 6 step the frame forward and back. Modes
     * 1 and 2 do the same but switch to the second and third frameMap blocks after the first step.
     * Mode 7 starts a jump. Any other value while turning leaves the frame alone. reset and the
     * end of a jump set it to 0.
     */
    public byte mode;
    public int velocityX = 0;
    public int velocityY = 0;
    /**
     * Recomputed at the start of each update as velocityX >> 8. The shift is arithmetic, so
     * negatives round down: -300 gives -2, not -1.
     */
    public int moveX = 0;
    public int moveY = 0;
    public int leadX = 0;
    public int leadY = 0;
    /**
     * reset copies spawnX and spawnY into x and y and into the layer position.
     */
    public int spawnX;
    public int spawnY;
    public int x;
    public int y;
    /**
     * Indexes frameMap and flipFrames for the sprite, and cosTable, sinTable and the sign rules in
     * move for direction. Turning in update wraps it within 0 to 15.
     */
    public short frame;
    public short heading;
    public boolean turning = false;
    public boolean braking = false;
    public boolean jumping = false;
    /**
     * Low byte of the last step that move took on this axis. It is added to the next step, or
     * subtracted when braking while turning.
     */
    public int offX = 0;
    public int offY = 0;
    /**
     * Counts down once per update. A turning frame change happens only when it reaches 0 or below,
     * and then it is reloaded from maxStep.
     */
    private int frameDelay;
    /**
     * The larger of |moveX| and |moveY| from the latest update. move returns early when braking
     * and this is 0.
     */
    public int maxStep;
    /**
     * A value of 0 means not started, and startClock latches GameData.clock only then. reset on
     * any instance clears it for all of them.
     */
    public static long startTime;
    /**
     * Counts turning frame changes in modes 3 and 6, or every turning update in modes 1 and 2.
     * move uses it to pick the turning floor. reset zeroes it; update does not.
     */
    public short stepCount = 0;
    /**
     * Steps taken by the current jump. jump compares it with its ticks argument and zeroes it on
     * landing.
     */
    private int jumpTicks = 0;
    /**
     * Velocity saved when a jump starts and restored when it lands.
     */
    private int savedY = 0;
    private int savedX = 0;
    public short slot = 0;
    public short gate = 1;
    public int gatesPassed = 0;
    public int distanceSq = 0;
    public String label = null;
    public int nameIndex = 0;
    public int points = 0;
    public int lapStart = 0;
    public int bestLap = 99999;
    public int raceTime = 0;
    public boolean facingLeft = false;
    public int turnThreshold = 17;
    public int wallHits = 0;
    public boolean spinning = false;
    public short spinFrame = 0;
    public boolean dead = false;
    public boolean skipNextLap;

    // Direction tables for the 16 headings, scaled by 100000
    public static final int[] sinTable = new int[]{
        49553, 90631, 100000, 90631, 49553, 42261, 0, 42261,
        49553, 90631, 100000, 90631, 49553, 42261, 0, 42261
    };

    /**
     * move turns an entry into a per-update step of value*256/100000 in 8.8 units: 100000 gives
     * 256 (1.0), 42261 gives 108, and 0 gives 0. sinTable is used the same way for the Y axis.
     */
    public static final int[] cosTable = new int[]{
        81966, 42261, 0, 42261, 81966, 90631, 100000, 90631,
        81966, 42261, 0, 42261, 81966, 90631, 100000, 90631
    };

    /**
     * There are 50 entries, read at frame, frame + 16 or frame + 32. The three 16-entry blocks
     * therefore serve the base frames, mode 1 and mode 2. The value read is written to the layer's
     * frameIndex.
     */
    public static final short[] frameMap = new short[]{
        0, 1, 2, 1, 0, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 13, 12, 11, 10, 9, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 25, 25
    };

    /**
     * Indexed the same way as frameMap. A true entry sets the layer's mirror to -128, and false
     * sets it to 0.
     */
    public static final boolean[] flipFrames = new boolean[]{
        false, false, false, true, true, false, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true
    };

    /**
     * Multiplier for the per-axis speed cap in move. With 16, a full table entry of 100000 caps
     * that axis at 16*100000*256/100000 = 4096, which is 16.0.
     */
    public static int scale = 16;
    /**
     * In 8.8 fixed point, 2304 is 9.0 and 1792 is 7.0. When turning, move uses minTurnSpeed as the
     * floor for both axes during the first 8 steps and minLongTurnSpeed after that.
     */
    public static int minTurnSpeed = 2304;
    public static int minLongTurnSpeed = 1792;

    /**
     * Copies only gate, gatesPassed, distanceSq, position, slot, label, nameIndex, bestLap, points
     * and raceTime. The world position, frame, mode and timers keep the defaults of a new object.
     */
    public static Clock copy(final Clock clock) {
        // The new object starts from field defaults, so its turnThreshold is 17 rather than the
        // source's value.
        final Clock clock2 = new Clock();
        clock2.gate = clock.gate;
        clock2.gatesPassed = clock.gatesPassed;
        clock2.position = clock.position;
        clock2.distanceSq = clock.distanceSq;
        clock2.slot = clock.slot;
        clock2.label = clock.label;
        clock2.nameIndex = clock.nameIndex;
        clock2.bestLap = clock.bestLap;
        clock2.points = clock.points;
        clock2.raceTime = clock.raceTime;
        return clock2;
    }

    /**
     * frame indexes frameMap and flipFrames directly, so it must lie within 0 to 49. move and
     * getFootprint read cosTable and footprints with the same frame, and those need 0 to 15.
     */
    public final void reset(final int spawnX, final int spawnY, final short frame, final short slot, final String label, final int nameIndex) {
        this.slot = slot;
        this.leadX = 0;
        this.leadY = 0;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.gate = 1;
        this.position = 1;
        this.mode = 0;
        this.frame = frame;
        this.frameDelay = 0;
        // Clearing the shared start time here restarts timing for every instance. The next
        // startClock call latches a new value.
        Clock.startTime = 0L;
        this.spinning = false;
        this.spinFrame = 0;
        this.label = label;
        this.nameIndex = nameIndex;
        this.gatesPassed = 0;
        this.distanceSq = 0;
        this.maxStep = 0;
        this.turning = false;
        this.braking = false;
        this.jumping = false;
        this.offX = 0;
        this.offY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.stepCount = 0;
        this.jumpTicks = 0;
        this.savedY = 0;
        this.facingLeft = false;
        this.y = this.spawnY;
        this.x = this.spawnX;
        this.bestLap = 999999;
        this.raceTime = 0;
        this.points = 0;
        this.lapStart = 0;
        this.wallHits = 0;
        // nextInt() % 10 lies between -9 and 9, so turnThreshold ends up between 10 and 19.
        this.turnThreshold = abs(HudScreen.random.nextInt() % 10) + 10;
        // The layer for this slot is written at once, so the sprite shows the spawn frame and
        // position before the first update.
        RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[frame];
        RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[frame] ? -128 : 0);
        RiderRegistry.getLayer(this.slot).setPosition(this.spawnX, this.spawnY);
    }

    /**
     * ~n + 1 is two's-complement negation, so abs(-5) is 5. Integer.MIN_VALUE has no positive
     * counterpart and comes back unchanged.
     */
    public static int abs(final int n) {
        return (n < 0) ? (~n + 1) : n;
    }

    /**
     * Returns -|n|: negatives pass through and other values are negated, so 0 stays 0 and 7
     * becomes -7. move uses it to point a speed magnitude in the frame's direction.
     */
    private static int negativeAbs(final int n) {
        return (n < 0) ? n : (~n + 1);
    }

    public static final void startClock() {
        // If GameData.clock is itself 0 at this call, startTime stays 0 and a later call latches
        // again.
        if (Clock.startTime == 0L) {
            Clock.startTime = GameData.clock;
        }
    }

    // Returns {minutes, seconds} since startClock, counting 500 ticks per second
    public static int[] elapsedTime() {
        final long elapsed = GameData.clock - Clock.startTime;
        final int[] array = {0, 0};
        // Example: an elapsed count of 75000 ticks is 150 seconds, giving {2, 30}.
        array[0] = (int)(elapsed / 500L / 60L);
        array[1] = (int)(elapsed / 500L % 60L);
        // Anything over 100 minutes is reported as {0, 0}. This can happen when startTime is still
        // 0 and the elapsed count is the raw clock.
        if (array[0] > 100) {
            array[0] = 0;
            array[1] = 0;
        }
        return array;
    }

    /**
     * Each call derives whole-unit moves from velocity, advances the turning animation or the
     * jump, and then lets move compute the next velocity before spin runs. moveX and moveY are
     * taken before move, so they reflect the velocity from the previous call.
     */
    public final void update() {
        --this.frameDelay;
        this.moveX = this.velocityX >> 8;
        this.moveY = this.velocityY >> 8;
        final int abs = abs(this.moveX);
        final int abs2 = abs(this.moveY);
        this.maxStep = ((abs > abs2) ? abs : abs2);
        // Turning is cancelled so that the jump branch below is the one taken.
        if (this.mode == 7 || this.jumping) {
            this.turning = false;
        }
        if (this.turning) {
            if (this.mode == 3) {
                if (this.frameDelay <= 0) {
                    ++this.frame;
                    ++this.stepCount;
                    if (this.frame > 15) {
                        this.frame = 0;
                    }
                    RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame];
                    RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame] ? -128 : 0);
                    // Faster craft wait longer between frames: maxStep 12 gives a delay of 3
                    // updates, and anything up to 4 gives 1.
                    if (this.maxStep > 4) {
                        this.frameDelay = this.maxStep / 4;
                    }
                    else {
                        this.frameDelay = 1;
                    }
                }
            }
            else if (this.mode == 6) {
                if (this.frameDelay <= 0) {
                    --this.frame;
                    ++this.stepCount;
                    if (this.frame < 0) {
                        this.frame = 15;
                    }
                    RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame];
                    RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame] ? -128 : 0);
                    if (this.maxStep > 4) {
                        this.frameDelay = this.maxStep / 4;
                    }
                    else {
                        this.frameDelay = 1;
                    }
                }
            }
            else if (this.mode == 1) {
                if (this.frameDelay <= 0) {
                    ++this.frame;
                    if (this.frame > 15) {
                        this.frame = 0;
                    }
                    // Only a frame change made before any step has been counted uses the base
                    // block. After that, mode 1 reads entries 16 to 31.
                    if (this.stepCount < 1) {
                        RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame];
                        RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame] ? -128 : 0);
                    }
                    else {
                        RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame + 16];
                        RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame + 16] ? -128 : 0);
                    }
                    if (this.maxStep > 4) {
                        this.frameDelay = this.maxStep / 4;
                    }
                    else {
                        this.frameDelay = 1;
                    }
                }
                // Unlike modes 3 and 6, this counts every turning update and not just frame
                // changes. It therefore reaches the floor switch at stepCount 8 in move sooner.
                ++this.stepCount;
            }
            else if (this.mode == 2) {
                if (this.frameDelay <= 0) {
                    --this.frame;
                    if (this.frame < 0) {
                        this.frame = 15;
                    }
                    if (this.stepCount < 1) {
                        RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame];
                        RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame] ? -128 : 0);
                    }
                    else {
                        // Mode 2 reads the third block, entries 32 to 47.
                        RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame + 32];
                        RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame + 32] ? -128 : 0);
                    }
                    if (this.maxStep > 4) {
                        this.frameDelay = this.maxStep / 4;
                    }
                    else {
                        this.frameDelay = 1;
                    }
                }
                ++this.stepCount;
            }
        }
        else {
            // While not turning, mode 7 or an active jump runs jump on every tick until it
            // finishes.
            if (this.mode == 7 || this.jumping) {
                // velocityY starts at -6400 (-25 units) and gains 1280 (5 units) per tick. After 9
                // ticks it reaches 5120, and then the saved velocity is restored.
                this.jump(-6400, 9);
            }
            else {
                // Reapplied on each non-turning tick. This shows the landing frame that jump set
                // and replaces frame 26 left by spin.
                RiderRegistry.getLayer(this.slot).frameIndex = Clock.frameMap[this.frame];
                RiderRegistry.getLayer(this.slot).mirror = (Clock.flipFrames[this.frame] ? -128 : 0);
                this.turning = false;
            }
        }
        this.move();
        // spin runs after the frame is chosen, so on odd spinFrame values its frame 26 overrides
        // it.
        if (this.spinning) {
            this.spin();
        }
    }

    /**
     * Lasts 17 calls, spinFrame 0 to 16. The 8 odd values show frame 26, so the sprite alternates
     * until spinning is cleared.
     */
    private final void spin() {
        if (this.spinFrame % 2 == 1) {
            RiderRegistry.getLayer(this.slot).frameIndex = 26;
        }
        if (++this.spinFrame >= 17) {
            this.spinFrame = 0;
            this.spinning = false;
        }
    }

    /**
     * The velocity is saved only on the first call. move returns early while jumping is set, so the
     * velocityY written here is not overwritten until the end restores it.
     */
    private final void jump(final int startVelocity, final int ticks) {
        if (!this.jumping) {
            this.jumping = true;
            this.savedY = this.velocityY;
            this.savedX = this.velocityX;
            this.velocityY = startVelocity;
        }
        if (this.jumpTicks < ticks) {
            // The first call also takes this step, so velocityY reads -5120 after it. With ticks
            // 9, the call after the ninth step lands instead, making ten calls in all.
            this.velocityY += 1280;
            ++this.jumpTicks;
        }
        else {
            this.mode = 0;
            this.jumpTicks = 0;
            this.jumping = false;
            this.velocityY = this.savedY;
            this.velocityX = this.savedX;
            if (this.facingLeft) {
                // After landing the frame is forced to 14 when facingLeft and to 6 otherwise.
                this.frame = 14;
            }
            else {
                this.frame = 6;
            }
        }
    }

    // Velocities are 8.8 fixed point; the heading tables are scaled by 100000
    private void move() {
        // Only magnitudes are worked on here. The sign is set from the frame at the end, not taken
        // from the old velocity.
        final int absX = abs(this.velocityX);
        final int absY = abs(this.velocityY);
        // A braking craft whose whole-unit step is already 0 keeps its velocity unchanged.
        if (this.braking && this.maxStep <= 0) {
            return;
        }
        // Returning here keeps move from changing either velocity while jump controls them.
        if (this.jumping) {
            return;
        }
        final int stepX = (Clock.cosTable[this.frame] << 8) / 100000;
        final int stepY = (Clock.sinTable[this.frame] << 8) / 100000;
        // * binds tighter than <<, so this computes ((scale*table) << 8) / 100000. For an entry of
        // 42261 with scale 16 it gives 1731, which is below minTurnSpeed.
        final int limitX = (Clock.scale * Clock.cosTable[this.frame] << 8) / 100000;
        final int limitY = (Clock.scale * Clock.sinTable[this.frame] << 8) / 100000;
        int deltaX;
        int deltaY;
        if (this.braking && this.turning) {
            deltaX = stepX - this.offX;
            deltaY = stepY - this.offY;
        }
        else {
            deltaX = stepX + this.offX;
            deltaY = stepY + this.offY;
        }

        // Only the low byte of |delta| carries over. From stepX 108 and offX 0, the deltas run
        // 108, 216, 324, and offX becomes 68 after the third.
        this.offX = abs(deltaX) & 0xFF;
        this.offY = abs(deltaY) & 0xFF;

        int newX;
        int newY;
        if (!this.braking && !this.turning) {
            newX = absX + deltaX;
            newY = absY + deltaY;
        }
        else if (this.turning) {
            newX = absX - deltaX;
            newY = absY - deltaY;
            // The turning floor applies to both axes: minTurnSpeed for the first 8 steps,
            // minLongTurnSpeed afterwards. Braking without turning only floors at 0.
            if (this.stepCount < 8) {
                if (newX < Clock.minTurnSpeed) {
                    newX = Clock.minTurnSpeed;
                }
                if (newY < Clock.minTurnSpeed) {
                    newY = Clock.minTurnSpeed;
                }
            }
            else {
                if (newX < Clock.minLongTurnSpeed) {
                    newX = Clock.minLongTurnSpeed;
                }
                if (newY < Clock.minLongTurnSpeed) {
                    newY = Clock.minLongTurnSpeed;
                }
            }
        }
        else {
            newX = absX - deltaX;
            newY = absY - deltaY;
            if (newX < 0) {
                newX = 0;
            }
            if (newY < 0) {
                newY = 0;
            }
        }
        // The cap runs after the floor, so the cap wins. On frames whose cos entry is 0 the X
        // speed ends at 0 even while turning, and at 42261 the floor of 2304 is cut to 1731.
        if (newX > limitX) {
            newX = limitX;
        }
        if (newY > limitY) {
            newY = limitY;
        }
        // Frames 11 to 13 appear in both lists, so both axes become negative for them.
        if (this.frame == 0 || this.frame == 1 || this.frame == 11 || this.frame == 12 || this.frame == 13 || this.frame == 14 || this.frame == 15) {
            newX = negativeAbs(newX);
        }
        if (this.frame == 7 || this.frame == 8 || this.frame == 9 || this.frame == 10 || this.frame == 11 || this.frame == 12 || this.frame == 13) {
            newY = negativeAbs(newY);
        }
        this.velocityX = newX;
        this.velocityY = newY;
    }

    /**
     * frame must be within 0 to 15. The shared row itself is returned, so writing into it changes
     * GameData.footprints for every caller.
     */
    public final byte[] getFootprint() {
        byte[] footprint;
        if (this.frame < 8) {
            footprint = GameData.footprints[this.frame];
        }
        else {
            footprint = GameData.footprints[this.frame - 8];
        }
        return footprint;
    }
}
