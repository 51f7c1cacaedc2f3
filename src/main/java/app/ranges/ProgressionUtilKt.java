/*
 * Finds the last value an arithmetic progression from start toward end actually reaches.
 */
package app.ranges;

public abstract class ProgressionUtilKt {

    private static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    private static final int mod(int a, int b) {
        int mod = a % b;

        // Java's % keeps the dividend's sign, so -1 % 3 is -1; adding b turns it into 2.
        return mod >= 0 ? mod : mod + b;
    }

    public static final int getProgressionLastElement(int start, int end, int step) {
        if(step > 0) {
            // Example: start 1, end 9, step 3 gives mod(0 - 1, 3) = 2, so the last element is 9 -
            // 2 = 7.
            return start < end ? end - differenceModulo(end, start, step) : end;
        } else if (step < 0) {
            return start > end ? end + differenceModulo(start, end, -step) : end;
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }
}
