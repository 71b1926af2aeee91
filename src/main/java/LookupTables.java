public interface LookupTables
{
    int[] keyCodes = {
        11, 3, 2, 9, 5, 4, 7, 6, 13
    };

    int[] opcodeMap = {
        0, -1, -1, -1, -1, -1, -1, 1, 12, 14, 
        15
    };

    int[] offsets = {
        0, 10, 20, 33, 44, 54
    };

}
