package pdgf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Starts the program's Controller once per test JVM as a new user does: the terms-of-use prompt is
 * answered on standard input ([ENTER], then YES). Tests begin behind that prompt.
 */
public final class ProgramStart {

    public static final String TERMS_ANSWER = "\nYES\n";

    private ProgramStart() {
    }

    /**
     * System.in is global, so two callers must not swap it at the same time.
     */
    public static synchronized Controller controller() {
        InputStream in = System.in;
        // The answers must be on System.in before getInstance. The stream is restored even if
        // getInstance throws.
        System.setIn(new ByteArrayInputStream(TERMS_ANSWER.getBytes()));
        try {
            return Controller.getInstance();
        } finally {
            System.setIn(in);
        }
    }
}
