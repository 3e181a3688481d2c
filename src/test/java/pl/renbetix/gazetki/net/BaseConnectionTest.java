/*
 * Checks the text BaseConnection hands to failed for each kind of request failure and for an
 * answer that cannot be used, by calling its response handler directly on a subclass that records
 * that text.
 */
package pl.renbetix.gazetki.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's text for each way a request fails. */
@RunWith(RobolectricTestRunner.class)
public class BaseConnectionTest {
    String error;

    /**
     * succeed throws the given exception, so the success path fails with a chosen message; the
     * connection starts with pending true, and in the last test cancel() on such a connection
     * keeps failed from being called.
     */
    BaseConnection connection(final RuntimeException onSuccess) {
        BaseConnection c = new BaseConnection() {
            @Override protected void succeed(String result) {
                throw onSuccess;
            }

            @Override protected void failed(String err) {
                error = err;
            }
        };
        c.pending = true;
        return c;
    }

    String failure(Throwable e) {
        error = null;
        connection(null).responseHandler.onFailure(e, null);
        return error;
    }

    @Test public void failureTextsByException() {
        assertEquals("Nie odnaleziono serwera. Sprawdź połączenie z internetem i spróbuj ponownie.",
                failure(new UnknownHostException()));
        assertEquals("Nie udało się połączyć z serwerem.", failure(new ConnectException()));
        assertEquals("Serwer zbyt długo nie odpowiadał.", failure(new SocketTimeoutException()));
        assertEquals("Błąd I/O...", failure(new IOException()));
        assertTrue(failure(new IllegalStateException()).startsWith("Wystąpił nieznany błąd."));
    }

    @Test public void answerThatCantBeReadAndCancelledRequest() {
        // A message carrying the login-page marker yields the unlock text; any other message
        // yields the plain server-error text.
        connection(new IllegalStateException("login page of aero2")).responseHandler.onSuccess("<html>");
        assertEquals("Należy odblokować połączenie Aero2", error);
        connection(new IllegalStateException("{")).responseHandler.onSuccess("{");
        assertEquals("Błąd serwera", error);

        error = null;
        BaseConnection cancelled = connection(null);
        cancelled.cancel();
        cancelled.responseHandler.onFailure(new IOException(), null);
        assertNull(error);
    }
}
