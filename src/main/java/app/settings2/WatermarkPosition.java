package app.settings2;

import android.graphics.Point;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 Position of a watermark on a picture.
 */
public enum WatermarkPosition
{
    /**
     Position the watermark at the top left corner.
     */
    TOP_LEFT( "top-left" ),

    /**
     Position the watermark at the center of the top edge.
     */
    TOP_CENTRE( "top-centre" ),

    /**
     Position the watermark at the top right corner.
     */
    TOP_RIGHT( "top-right" ),

    /**
     Position the watermark at the bottom left corner.
     */
    BOTTOM_LEFT( "bottom-left" ),

    /**
     Position the watermark at the center of the bottom edge.
     */
    BOTTOM_CENTRE( "bottom-centre" ),

    /**
     Position the watermark at the bottom right corner.
     */
    BOTTOM_RIGHT( "bottom-right" );

    /**
     Map for easy decoding of a value string.
     */
    private static final Map valueMap = new HashMap();

    /**
     This position's setting string as stored in setting list.
     */
    private final String value;

    // Fill the map for easy decoding of a value String.
    static
    {
        // The map is filled once, when the class initialises, so fromValue lookups need no
        // synchronisation afterwards.
        for (WatermarkPosition alignment : EnumSet.allOf(
            WatermarkPosition.class))
        {
            valueMap.put(alignment.getValue(), alignment);
        }
    }

    /**
     Create new watermark alignment attached to the specified setting String value.
     */
    private WatermarkPosition (String value)
    {
        this.value = value;
    }

    /**
     Return a {@link WatermarkPosition} associated to the specified String
     value as found in the settings list.

     @param value textual representation of a setting, normally obtained from
     {@code getValue}.
     */
    public static WatermarkPosition fromValue (String value)
    {
        WatermarkPosition
            alignment = null;

        if (value != null)
        {
            // Matching is exact and case-sensitive, so "Top-Left" returns null.
            alignment = (WatermarkPosition) valueMap.get (value);
        }
        return alignment;
    }

    /**
     Compute the watermark position point at which to draw relative to the top
     left corner of the watermarked picture.

     @param alignment watermark align mode {@link WatermarkPosition}.

     @param bitmapWidth pixel width of the picture the watermark is applied to.

     @param bitmapHeight pixel height of the picture the watermark is applied to.

     @param watermarkWidth pixel width of the watermark.

     @param watermarkHeight pixel height of the watermark.

     @param watermarkMargin gap between picture edge and the watermark, in
     percent of the picture's width horizontally and of its height vertically.

     @return point of the position to use for drawing.
     */
    public static Point computePosition
    (
        WatermarkPosition alignment,
        int bitmapWidth,
        int bitmapHeight,
        int watermarkWidth,
        int watermarkHeight,
        int watermarkMargin
    )
    {
        // Integer division truncates here. For example, a 1080 x 720 picture with a 1 percent
        // margin gives left 10 and top 7.
        int left;
        int top;

        // Handle left side of watermark.
        left = bitmapWidth * watermarkMargin / 100;

        // Handle upper side of watermark.

        top = watermarkMargin * bitmapHeight / 100;

        // The margin values are measured from the near edges, so right and bottom alignments
        // subtract them from the far edge. Centred alignments ignore the horizontal margin.
        switch (alignment)
        {
            case TOP_LEFT:
                break;

            case TOP_CENTRE:
                // Each half is truncated separately. For example, 1081 / 2 - 201 / 2 = 540 - 100 =
                // 440.
                left = bitmapWidth / 2 - watermarkWidth / 2;
                break;

            case TOP_RIGHT:
                // Worked example: bitmapWidth 1080, watermarkWidth 200 and left margin 10 give
                // 1080 - 200 - 10 = 870.
                left = bitmapWidth - watermarkWidth - left;
                break;

            case BOTTOM_LEFT:
                // Worked example: bitmapHeight 720, watermarkHeight 50 and top margin 7 give 720 -
                // 50 - 7 = 663.
                top = bitmapHeight - watermarkHeight - top;
                break;

            case BOTTOM_CENTRE:
                left = bitmapWidth / 2 - watermarkWidth / 2;
                top = bitmapHeight - watermarkHeight - top;
                break;

            case BOTTOM_RIGHT:
                left = bitmapWidth - watermarkWidth - left;
                top = bitmapHeight - watermarkHeight - top;
                break;

            default:
                break;
        }

        return new Point (left, top);
    }

    /**
     Get the String value of this enumerated constant as stored in setting list.
     */
    public String getValue()
    {
        return value;
    }
}
