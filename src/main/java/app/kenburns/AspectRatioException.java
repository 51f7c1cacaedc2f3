package app.kenburns;

/**
 * An exception that gets thrown if the aspect ratios of a transition's start and end rects aren't matching.
 */
public class AspectRatioException extends RuntimeException {

  /**
   * Thrown by the Transition constructor when RectUtils.hasSimilarAspectRatio rejects its rects.
   */
  public AspectRatioException () {
    super("Can't perform Ken Burns effect on rects with distinct aspect ratios!");
  }

}
