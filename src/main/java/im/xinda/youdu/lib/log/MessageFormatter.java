package im.xinda.youdu.lib.log;

public class MessageFormatter implements LogFormatter {
    @Override
    public String format(long time, int callerLineNumber, String callerFileName, LogLevel level, String message, Object... args) {
        String result = "";

        try {
            // A message like "50%" with no args makes String.format throw; the catch then builds
            // the same layout by concatenation.
            result = String.format("%s (%s:%d)", String.format(message, args), callerFileName, callerLineNumber);
        } catch (Exception e) {
            result = message + " (" + callerFileName + ":" + callerLineNumber + ")";
        }

        // Falls back to the unformatted message when formatting fails.
        return result;
    }
}
