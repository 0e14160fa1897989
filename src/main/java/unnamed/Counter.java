package unnamed;

/**
 * Frame counts shared by the animated actors.
 */
public final class Counter {

	/**
	 * Number of frames in the hero's sprite sheet.
	 * 
	 * @return Frame count of the focus actor's sprite.
	 */
	public static int frameCount() {
		// Reads through GameEngine.focusActor on every call, so a focus actor with a sprite must
		// be set.
		return GameEngine.focusActor.sprite.getFrameCount();
	}

	/**
	 * Length of the shared animation cycle.
	 * 
	 * @return Number of steps in GameScreen.animSequence.
	 */
	public static int value() {
		return GameScreen.animSequence.length;
	}

}
