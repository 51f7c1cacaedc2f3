/*
 * Turns a colour family name and a numeric level into a "#RRGGBB" string. Known shades sit in two
 * static tables filled once when the class loads: ten-shade families, and one-colour families
 * treated as level 500. For a requested level, getColorHexForLevel finds the nearest known shades
 * below and above it, using white at 0 and black at 2000 beyond the table. It then mixes each red,
 * green and blue channel linearly between those two shades. getColorHex only turns a level given
 * as text into a number first.
 */
package app.html;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colour shades of the theme families. The material families hold the shades 50 to 900; the
 * other families hold one colour at level 500. A level between two known shades is mixed from
 * them, level 0 is white and level 2000 is black, so "Indigo" at 1000 is a little darker than its
 * 900 shade.
 */
public class TextFormat {
    /**
     * Must stay ascending, because the search loop stops at the first level above the requested
     * one; index i matches index i of every MATERIAL array.
     */
    private static final int[] MATERIAL_LEVELS = {50, 100, 200, 300, 400, 500, 600, 700, 800, 900};
    private static final int WHITE_LEVEL = 0;
    private static final int BLACK_LEVEL = 2000;

    /**
     * Keys match exactly, case included; each array holds 0xRRGGBB values, lightest first, one per
     * entry of MATERIAL_LEVELS.
     */
    private static final Map<String, int[]> MATERIAL = new HashMap<>();
    private static final Map<String, Integer> SINGLE = new HashMap<>();

    static {
        MATERIAL.put("Red", new int[]{0xFFEBEE, 0xFFCDD2, 0xEF9A9A, 0xE57373, 0xEF5350, 0xF44336, 0xE53935, 0xD32F2F, 0xC62828, 0xB71C1C});
        MATERIAL.put("Pink", new int[]{0xFCE4EC, 0xF8BBD0, 0xF48FB1, 0xF06292, 0xEC407A, 0xE91E63, 0xD81B60, 0xC2185B, 0xAD1457, 0x880E4F});
        MATERIAL.put("Purple", new int[]{0xF3E5F5, 0xE1BEE7, 0xCE93D8, 0xBA68C8, 0xAB47BC, 0x9C27B0, 0x8E24AA, 0x7B1FA2, 0x6A1B9A, 0x4A148C});
        MATERIAL.put("Deep Purple", new int[]{0xEDE7F6, 0xD1C4E9, 0xB39DDB, 0x9575CD, 0x7E57C2, 0x673AB7, 0x5E35B1, 0x512DA8, 0x4527A0, 0x311B92});
        MATERIAL.put("Indigo", new int[]{0xE8EAF6, 0xC5CAE9, 0x9FA8DA, 0x7986CB, 0x5C6BC0, 0x3F51B5, 0x3949AB, 0x303F9F, 0x283593, 0x1A237E});
        MATERIAL.put("Blue", new int[]{0xE3F2FD, 0xBBDEFB, 0x90CAF9, 0x64B5F6, 0x42A5F5, 0x2196F3, 0x1E88E5, 0x1976D2, 0x1565C0, 0x0D47A1});
        MATERIAL.put("Light Blue", new int[]{0xE1F5FE, 0xB3E5FC, 0x81D4FA, 0x4FC3F7, 0x29B6F6, 0x03A9F4, 0x039BE5, 0x0288D1, 0x0277BD, 0x01579B});
        MATERIAL.put("Cyan", new int[]{0xE0F7FA, 0xB2EBF2, 0x80DEEA, 0x4DD0E1, 0x26C6DA, 0x00BCD4, 0x00ACC1, 0x0097A7, 0x00838F, 0x006064});
        MATERIAL.put("Teal", new int[]{0xE0F2F1, 0xB2DFDB, 0x80CBC4, 0x4DB6AC, 0x26A69A, 0x009688, 0x00897B, 0x00796B, 0x00695C, 0x004D40});
        MATERIAL.put("Green", new int[]{0xE8F5E9, 0xC8E6C9, 0xA5D6A7, 0x81C784, 0x66BB6A, 0x4CAF50, 0x43A047, 0x388E3C, 0x2E7D32, 0x1B5E20});
        MATERIAL.put("Light Green", new int[]{0xF1F8E9, 0xDCEDC8, 0xC5E1A5, 0xAED581, 0x9CCC65, 0x8BC34A, 0x7CB342, 0x689F38, 0x558B2F, 0x33691E});
        MATERIAL.put("Lime", new int[]{0xF9FBE7, 0xF0F4C3, 0xE6EE9C, 0xDCE775, 0xD4E157, 0xCDDC39, 0xC0CA33, 0xAFB42B, 0x9E9D24, 0x827717});
        MATERIAL.put("Yellow", new int[]{0xFFFDE7, 0xFFF9C4, 0xFFF59D, 0xFFF176, 0xFFEE58, 0xFFEB3B, 0xFDD835, 0xFBC02D, 0xF9A825, 0xF57F17});
        MATERIAL.put("Amber", new int[]{0xFFF8E1, 0xFFECB3, 0xFFE082, 0xFFD54F, 0xFFCA28, 0xFFC107, 0xFFB300, 0xFFA000, 0xFF8F00, 0xFF6F00});
        MATERIAL.put("Orange", new int[]{0xFFF3E0, 0xFFE0B2, 0xFFCC80, 0xFFB74D, 0xFFA726, 0xFF9800, 0xFB8C00, 0xF57C00, 0xEF6C00, 0xE65100});
        MATERIAL.put("Deep Orange", new int[]{0xFBE9E7, 0xFFCCBC, 0xFFAB91, 0xFF8A65, 0xFF7043, 0xFF5722, 0xF4511E, 0xE64A19, 0xD84315, 0xBF360C});
        MATERIAL.put("Brown", new int[]{0xEFEBE9, 0xD7CCC8, 0xBCAAA4, 0xA1887F, 0x8D6E63, 0x795548, 0x6D4C41, 0x5D4037, 0x4E342E, 0x3E2723});
        MATERIAL.put("Grey", new int[]{0xFAFAFA, 0xF5F5F5, 0xEEEEEE, 0xE0E0E0, 0xBDBDBD, 0x9E9E9E, 0x757575, 0x616161, 0x424242, 0x212121});
        MATERIAL.put("Blue Grey", new int[]{0xECEFF1, 0xCFD8DC, 0xB0BEC5, 0x90A4AE, 0x78909C, 0x607D8B, 0x546E7A, 0x455A64, 0x37474F, 0x263238});

        // A single colour acts as the 500 shade, so lower levels mix toward white and higher ones
        // toward black.
        SINGLE.put("India Green", 0x138808);
        SINGLE.put("Pakistan Green", 0x01411C);
        SINGLE.put("Asparagus Green", 0x87A96B);
        SINGLE.put("Dark Olive Green", 0x556B2F);
        SINGLE.put("Shamrock Green", 0x009E60);
        SINGLE.put("Dark Orange", 0xFF8C00);
        SINGLE.put("Chocolate", 0xD2691E);
    }

    /**
     * The shade as "#RRGGBB", or null for an unknown family. The level is a number such as "500".
     */
    public static String getColorHex(String family, String level) {
        return getColorHexForLevel(family, StringUtils.toInt(level));
    }

    /**
     * The shade as "#RRGGBB", or null for an unknown family.
     */
    public static String getColorHexForLevel(String family, int level) {
        int[] levels;
        int[] colors;
        if (MATERIAL.containsKey(family)) {
            levels = MATERIAL_LEVELS;
            colors = MATERIAL.get(family);
        } else if (SINGLE.containsKey(family)) {
            levels = new int[]{500};
            colors = new int[]{SINGLE.get(family)};
        } else {
            return null;
        }
        // These bounds stay white and black when the level lies below the first known shade or
        // above the last one.
        int lowLevel = WHITE_LEVEL;
        int lowColor = 0xFFFFFF;
        int highLevel = BLACK_LEVEL;
        int highColor = 0x000000;
        for (int i = 0; i < levels.length; i++) {
            // An exact match becomes the low bound, so with ratio 0 the stored shade comes back
            // unchanged.
            if (levels[i] <= level) {
                lowLevel = levels[i];
                lowColor = colors[i];
            } else {
                highLevel = levels[i];
                highColor = colors[i];
                break;
            }
        }
        // Clamping keeps the ratio within 0 to 1: a negative level gives white, and any level from
        // 2000 up gives black.
        int clamped = Math.max(WHITE_LEVEL, Math.min(BLACK_LEVEL, level));
        // Indigo at 1000 takes 900 (0x1A237E) as low and black at 2000 as high, so ratio = 100 /
        // 1100 ≈ 0.091; a level of 25 mixes white and the 50 shade at 0.5. The equality test keeps
        // the division from dividing by zero.
        double ratio = (lowLevel == highLevel || clamped <= lowLevel) ? 0.0
                : (double) (clamped - lowLevel) / (highLevel - lowLevel);
        // Locale.ROOT keeps the hex digits ASCII. Each shift brings one channel into the low byte,
        // which mix then masks off.
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                mix(lowColor >> 16, highColor >> 16, ratio),
                mix(lowColor >> 8, highColor >> 8, ratio),
                mix(lowColor, highColor, ratio));
    }

    /**
     * Masking to 8 bits keeps only the channel selected by the caller's shift. The Indigo 1000
     * blue channel is 126 + (0 − 126) × 0.091 ≈ 114.5, which rounds to 115 (0x73), giving
     * "#182073".
     */
    private static int mix(int low, int high, double ratio) {
        low &= 0xFF;
        high &= 0xFF;
        // Rounding rather than truncating keeps a mix of 0.5 or more on the next value up, and the
        // result stays within 0 to 255.
        return (int) Math.round(low + (high - low) * ratio);
    }
}
