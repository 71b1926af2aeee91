final class ScriptParser
{

    public static int parseId(String s)
    {
        try
        {
            int i = s.indexOf("@id");
            return Integer.parseInt(s.substring(i + 4, s.indexOf("|", i)));
        }
        catch(Exception exception)
        {
            TraceLog.printTrace((new StringBuffer()).append("script is error...").append(s).toString());
            exception.printStackTrace();
        }
        return -1;
    }

    public static String parseName(String s)
    {
        try
        {
            int i = s.indexOf("@name");
            String s1 = s.substring(i + 6, s.indexOf("|", i));
            return s1;
        }
        catch(Exception exception)
        {
            TraceLog.printTrace((new StringBuffer()).append("script is error...").append(s).toString());
            exception.printStackTrace();
        }
        return null;
    }

    public static int countArgs(String s)
    {
        try
        {
            int i = 0;
            int j;
            while((j = s.indexOf("@arg")) != -1)
            {
                i++;
                s = s.substring(j + 4);
            }
            return i;
        }
        catch(Exception exception)
        {
            TraceLog.printTrace((new StringBuffer()).append("Script getArgCount error...").append(s).toString());
            exception.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns -1 when the argument is missing or is not a number.
     */
    public static int parseIntArg(String s, int i)
    {
        try
        {
            return Integer.parseInt(getStrArg(s, i));
        }
        catch(Exception exception)
        {
            TraceLog.printTrace((new StringBuffer()).append("Script getIntValue error...").append(s).toString());
            exception.printStackTrace();
        }
        return -1;
    }

    public static String getStrArg(String s, int i)
    {
        try
        {
            int j = s.indexOf("=", s.indexOf((new StringBuffer()).append("@arg").append(i).toString()));
            int k;
            if((k = s.indexOf("|@arg", j)) == -1)
                k = s.length();
            String s1 = s.substring(j + 1, k);
            return s1;
        }
        catch(Exception exception)
        {
            TraceLog.printTrace((new StringBuffer()).append("Script getStrValue error...").append(s).toString());
            exception.printStackTrace();
        }
        return null;
    }

    int number;
    String label;
}
