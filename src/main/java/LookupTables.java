/**
 * Shared constant int tables, which implementing classes such as ScriptController can read by
 * their bare names.
 */
public interface LookupTables
{
    int[] enemyHeads = {
        11, 3, 2, 9, 5, 4, 7, 6, 13
    };

    int[] portraitFrames = {
        0, -1, -1, -1, -1, -1, -1, 1, 12, 14, 
        15
    };

    int[] digitBases = {
        0, 10, 20, 33, 44, 54
    };

}
