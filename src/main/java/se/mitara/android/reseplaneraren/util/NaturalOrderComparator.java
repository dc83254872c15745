package se.mitara.android.reseplaneraren.util;

import java.util.Comparator;

/**
 * Compares strings so that embedded numbers are ordered by their value.
 * Spaces and leading zeros are skipped; if everything else is equal the
 * count of skipped zeros decides.
 */
public class NaturalOrderComparator implements Comparator<String>
{
    @Override
	public int compare(String firstObject, String secondObject)
    {
        int firstIndex = 0;
        int secondIndex = 0;
        while (true)
        {
            char firstCharacter = charAtOrNull(firstObject, firstIndex);
            char secondCharacter = charAtOrNull(secondObject, secondIndex);

            // Skip spaces and zeros, counting the zeros directly before the next character
            int firstZeroCount = 0;
            for (; Character.isSpaceChar(firstCharacter) || firstCharacter == '0'; firstCharacter = charAtOrNull(firstObject, firstIndex))
            {
                if (firstCharacter == '0')
                {
                    firstZeroCount++;
                }
                else
                {
                    firstZeroCount = 0;
                }
                firstIndex++;
            }

            int secondZeroCount = 0;
            for (; Character.isSpaceChar(secondCharacter) || secondCharacter == '0'; secondCharacter = charAtOrNull(secondObject, secondIndex))
            {
                if (secondCharacter == '0')
                {
                    secondZeroCount++;
                }
                else
                {
                    secondZeroCount = 0;
                }
                secondIndex++;
            }

            if (Character.isDigit(firstCharacter) && Character.isDigit(secondCharacter))
            {
                int digitComparisonResult = compareDigitRuns(firstObject.substring(firstIndex), secondObject.substring(secondIndex));
                if (digitComparisonResult != 0)
                {
                    return digitComparisonResult;
                }
            }

            if (firstCharacter == '\0' && secondCharacter == '\0')
            {
                return firstZeroCount - secondZeroCount;
            }
            if (firstCharacter < secondCharacter)
            {
                return -1;
            }
            if (firstCharacter > secondCharacter)
            {
                return 1;
            }

            firstIndex++;
            secondIndex++;
        }
    }
    
    /**
     * Compares the digit runs at the start of both strings. The longer run
     * is larger; for runs of equal length the first differing digit decides.
     */
    int compareDigitRuns(String firstDigitSequence, String secondDigitSequence) {
        int firstObjectRunIndex = 0;
        int secondObjectRunIndex = 0;
        int bestResult = 0;
        while (true) {
            char firstObjectCurrentDigit = charAtOrNull(firstDigitSequence, firstObjectRunIndex);
            char secondObjectCurrentDigit = charAtOrNull(secondDigitSequence, secondObjectRunIndex);

            if (!Character.isDigit(firstObjectCurrentDigit) && !Character.isDigit(secondObjectCurrentDigit)) {
                return bestResult;
            }
            if (!Character.isDigit(firstObjectCurrentDigit)) {
                return -1;
            }
            if (!Character.isDigit(secondObjectCurrentDigit)) {
                return 1;
            }

            if (firstObjectCurrentDigit < secondObjectCurrentDigit) {
                if (bestResult == 0)
                    bestResult = -1;
            }
            else if (firstObjectCurrentDigit > secondObjectCurrentDigit) {
                if (bestResult == 0)
                    bestResult = 1;
            }
            else if (firstObjectCurrentDigit == '\0' && secondObjectCurrentDigit == '\0')
            {
                return bestResult;
            }

            firstObjectRunIndex++;
            secondObjectRunIndex++;
        }
    }

    /**
     * Return the character of <tt>s</tt> at index <tt>i</tt> if
     * <tt>i</tt> is within the bounds of <tt>s</tt>, otherwise
     * return the NUL character <tt>(char) 0</tt>.
     *
     * @param s a <tt>String</tt> object.
     * @param i a valid or invalid index.
     *
     * @return the character of <tt>s</tt> at index <tt>i</tt> if
     *   <tt>i</tt> is within the bounds of <tt>s</tt>, otherwise
     *   return the NUL character <tt>(char) 0</tt>.
     */
    static char charAtOrNull(String s, int i) {
        return i >= s.length() ? '\u0000' : s.charAt(i);
    }
}
