/**
 * GameScreen.run creates one and keeps it in GameScreen.frameTimer, but nothing reads that field,
 * so the class has no members.
 */
public final class FrameTimer {
}
