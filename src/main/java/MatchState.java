/**
 * Match rules shared by the ball and the game: the skill tables, the shot decision and the set
 * pieces.
 */
public final class MatchState {
    /** Pass and shot accuracy per skill level; the CPU team reads it at 2 - skillLevel. */
    public static int[] accuracyTable = {120, 100, 80};
    /** Set by the shooter's side before PlayerSprite.shoot: an open-play shot is on target. */
    public static boolean forceGoal;
    /** -1 in open play; 0 and above during a set piece. */
    public static int setPieceState = -1;
    public static boolean passToPlayer;
    public static boolean bonusActive;
    /** Balls shot in mode 8; every fifth is the special ball. */
    public static int frameCount;
    public static int triggerId = -1;
    public static int triggerTicks;

    /**
     * Mode 16: starts bonus triggerId for the given number of ticks.
     */
    public static void trigger(int id, int ticks) {
        triggerId = id;
        triggerTicks = ticks;
    }
}
