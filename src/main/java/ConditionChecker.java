final class ConditionChecker
{

    public final boolean canUnlock()
    {
        if(unlockState != -1)
        {
            if(unlockState == 0 && unlocked)
            {
                int i = 1;
                ConditionChecker conditionchecker = this;
                unlockState = i;
                return true;
            }
            for(int j = 0; j < requirements.length; j++)
            {
                boolean flag = false;
                ScriptParser scriptparser;
                String s = (scriptparser = requirements[j]).label;
                switch(ScriptParser.parseId(s))
                {
                case 2: // '\002'
                    GameObject gameobject;
                    int k;
                    gameobject = StageLoader.findShell(k = ScriptParser.parseIntArg(s, 0), false);
                    int expectedMode = ScriptParser.parseIntArg(s, 1);
                    if(gameobject != null && gameobject.mode == expectedMode)
                        flag = true;
                    break;
                }
                if(flag)
                {
                    int l = 1;
                    ConditionChecker conditionchecker1 = this;
                    unlockState = l;
                    return true;
                }
            }

        }
        return false;
    }

    ConditionChecker()
    {
        stageIndex = -1;
        unlockState = 0;
    }

    int stageIndex;
    ScriptParser requirements[];
    ScriptParser rewards[];
    int unlockState;
    boolean complete;
    boolean unlocked;
}
