/**
 * Decides whether a scripted event may start, using a run state, an unlocked flag and parsed
 * condition scripts; canStart sets the run state to 1 when it succeeds.
 */
final class ConditionChecker
{

    public final boolean canStart()
    {
        if(runState != -1)
        {
            // An unlocked checker in state 0 starts without looking at its conditions.
            if(runState == 0 && unlocked)
            {
                runState = 1;
                return true;
            }
            for(int j = 0; j < conditions.length; j++)
            {
                boolean met = false;
                String s = conditions[j].label;
                // Only script id 2 is tested: the object found by arg 0 must have a mode equal to
                // arg 1, and one passing condition is enough.
                switch(ScriptParser.parseId(s))
                {
                case 2: // '\002'
                    GameObject actor = StageLoader.findShell(ScriptParser.parseIntArg(s, 0), false);
                    int expectedMode = ScriptParser.parseIntArg(s, 1);
                    if(actor != null && actor.mode == expectedMode)
                        met = true;
                    break;
                }
                if(met)
                {
                    runState = 1;
                    return true;
                }
            }

        }
        return false;
    }

    ConditionChecker()
    {
        actionIndex = -1;
        runState = 0;
    }

    int actionIndex;
    ScriptParser conditions[];
    ScriptParser actions[];
    int runState;
    boolean repeats;
    boolean unlocked;
}
