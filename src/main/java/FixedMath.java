public final class FixedMath
{
   private static final int POWER = 6;
   private static final int UNIT_SIZE = 1 << FixedMath.POWER;
   private static final int[]  thresholds  = new int[]{64, 173, 472, 1285, 3494};
   // sine of each whole degree from 0 to 90, scaled by UNIT_SIZE
private static final short[]      sineTable  = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64};
private static final int[]  tangentTable = new int[]{0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60, 62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202, 216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431};

   /**
    * rounds the value to the nearest whole unit.
    */
   private static int roundToUnit(final int fixedPoint)
   {
      return fixedPoint + (FixedMath.UNIT_SIZE / 2) & ~(FixedMath.UNIT_SIZE - 1);
   }

   public static final int toUnitIndex(final int fixedPoint)
   {
      return FixedMath.roundToUnit(fixedPoint) >> FixedMath.POWER;
   }

   public static final int toFixed(final int value)
   {
      return value << FixedMath.POWER;
   }

   /**
    * converts a ratio of numbers to fixed point, clamped to the int range.
    *
    * @param num the numerator.
    * @param den the denominator.
    * @return the fixed point representation of numerator / denominator.
    */
   public static final int ratioToFixed(final int num, final int den)
   {
      long ratio;
      if ((ratio = ((long) num << FixedMath.POWER) / den) > Integer.MAX_VALUE)
      {
         return Integer.MAX_VALUE;
      }
      else if (ratio < -Integer.MAX_VALUE)
      {
         return -Integer.MAX_VALUE;
      }
      return (int) ratio;
   }

   public static final int sine(final int angle)
   {
      final int ab = angle % (360 * FixedMath.UNIT_SIZE);
      final int offset = ab < 0 ? ab + (360 * FixedMath.UNIT_SIZE) : ab;
      if (offset <= FixedMath.UNIT_SIZE * 90)
      {  // 1st quadrant
         return FixedMath.sineTable[FixedMath.toUnitIndex(offset)];
      }
      else
         if (offset <= FixedMath.UNIT_SIZE * 180)
         {  // 2nd quadrant
            return FixedMath.sineTable[180 - FixedMath.toUnitIndex(offset)];
         }
         else
            if (offset <= FixedMath.UNIT_SIZE * 270)
            {  // 3rd quadrant
               return -FixedMath.sineTable[FixedMath.toUnitIndex(offset) - 180];
            }
            else
            {  // 4th quadrant
               return -FixedMath.sineTable[360 - FixedMath.toUnitIndex(offset)];
            }
   }
}
