/*
 * Holds what one finished program gave, its exit code, standard output and error output, set once
 * by the constructor and read back through the getters or toString.
 */
package mellevex.util;

/**
 * What a finished program gave: its exit code, standard output and error output.
 */
public class RunCommandResult
{
    /**
     * The getters return these public fields as they stand, so direct changes to them show
     * through.
     */
    public int exitCode;
    public String output;
    private String m_error;

    public RunCommandResult(int exitCode, String output, String error)
    {
        this.exitCode = exitCode;
        this.output = output;
        m_error = error;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    public String getOutput()
    {
        return output;
    }

    public String getError()
    {
        return m_error;
    }

    public String toString()
    {
        return "exit code " + exitCode + ", output: " + output + ", error: " + m_error;
    }
}
