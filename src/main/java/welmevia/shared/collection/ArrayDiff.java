/*
 * Computes which ints were removed and which added between two arrays by sorting both and walking
 * them together like a merge. Results are packed into exact-length arrays and handed out as is,
 * without copying.
 */
package welmevia.shared.collection;

import java.util.Arrays;

public class ArrayDiff {
    private final int[] removedArray;

    private final int[] addedArray;

    /**
     * Compare two arrays and get the difference between them, the lists cannot contain duplicate values
     * @param origArray First operand, for removing
     * @param currentArray Seconds operand, for adding
     * @return Diff of the two arrays
     */
    public static ArrayDiff newDiff(int[] origArray, int[] currentArray) {
        // A null array counts as empty; non-null arrays are sorted in place, so the caller's
        // arrays are reordered.
        if (origArray == null) {
            origArray = new int[0];
        } else {
            Arrays.sort(origArray);
        }


        if (currentArray == null) {
            currentArray = new int[0];
        } else {
            Arrays.sort(currentArray);
        }


        // Sized for the case where nothing matches; trimmed once the walk ends.
        int addedArray[] = new int[currentArray.length];
        int addedPos = 0;

        int removedArray[] = new int[origArray.length];
        int removedPos = 0;

        int length;

        int origPos = 0;
        int currentPos = 0;

        do {
            // Once current is used up, every remaining original value is a removal; the next check
            // is the mirror case for additions.
            if (currentPos >= currentArray.length) {
                length = origArray.length - origPos;
                System.arraycopy(origArray,origPos,removedArray,removedPos,length);
                removedPos += length;
                break;
            }

            if (origPos >= origArray.length) {
                length = currentArray.length - currentPos;
                System.arraycopy(currentArray,currentPos,addedArray,addedPos,length);
                addedPos += length;
                break;
            }

            int origValue = origArray[origPos];
            int currentValue = currentArray[currentPos];


            // The smaller of the two heads cannot appear later in the other sorted array, so it is
            // classified now. Example: {1,3,5} against {1,4,5} matches 1, removes 3, adds 4,
            // matches 5, giving removed [3] and added [4].
            if (origValue < currentValue) {
                //only in the original array
                removedArray[removedPos++] = origValue;
                origPos++;
            } else if (currentValue < origValue) {
                addedArray[addedPos++] = currentValue;
                currentPos++;
            } else {
                origPos++;
                currentPos++;
            }

        } while (true);


        //Packs array
        int packedRemovedArray[] = new int[removedPos];
        System.arraycopy(removedArray,0,packedRemovedArray,0,removedPos);

        int packedAddedArray[] = new int[addedPos];
        System.arraycopy(addedArray,0,packedAddedArray,0,addedPos);

        return new ArrayDiff(packedRemovedArray,packedAddedArray);
    }

    public ArrayDiff(int[] removedArray, int[] addedArray) {
        this.removedArray = removedArray;
        this.addedArray = addedArray;
    }

    public int[] getRemoved() {
        return removedArray;
    }

    public int[] getAdded() {
        return addedArray;
    }
}
