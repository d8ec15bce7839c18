/*
 * Pins down TrustedUrl's three string checks with accepted and rejected inputs, and needs no
 * Android host or network. Scheme and host compare without regard to case. The default port 443
 * may be written out, but any other port, user info, plain http or an unencoded space fails.
 */
package net.galbezo.orcamento;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The URL rules that the WebView jobs rest on. */
public class TrustedUrlTest {
    @Test public void isTrusted() {
        assertTrue(TrustedUrl.isTrusted("HTTPS://App.Example/index.php"));
        assertTrue(TrustedUrl.isTrusted("https://app.example:443/index.php"));
        assertFalse(TrustedUrl.isTrusted("https://app.example:8443/index.php"));
        assertFalse(TrustedUrl.isTrusted("https://user@app.example/"));
        assertFalse(TrustedUrl.isTrusted("http://app.example/"));
        assertFalse(TrustedUrl.isTrusted("https://app.example/a b"));
    }

    @Test public void isWhatsApp() {
        assertTrue(TrustedUrl.isWhatsApp("https://WA.me/5511999999999"));
        assertTrue(TrustedUrl.isWhatsApp("https://wa.me:443/5511999999999"));
        assertFalse(TrustedUrl.isWhatsApp("https://wa.me:8443/5511999999999"));
        assertFalse(TrustedUrl.isWhatsApp("https://x@wa.me/5511999999999"));
        assertFalse(TrustedUrl.isWhatsApp("http://wa.me/5511999999999"));
        assertFalse(TrustedUrl.isWhatsApp("https://wa.me/a b"));
    }

    @Test public void isSupportMail() {
        // For mail, only the support address passes, with an optional percent-encoded subject;
        // other recipients, an added bcc or body field, raw or encoded CR or LF in the subject,
        // and a fragment are all refused.
        assertTrue(TrustedUrl.isSupportMail("mailto:Suporte@Mail.Example"));
        assertTrue(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=Ajuda%20com%20or%C3%A7amento"));
        assertFalse(TrustedUrl.isSupportMail("mailto:outro@mail.example?subject=Ajuda"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=a&bcc=x@mail.example"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?body=Ajuda"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=a\r\nBcc:x@mail.example"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=a%0ABcc:x@mail.example"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=a%0dBcc:x@mail.example"));
        assertFalse(TrustedUrl.isSupportMail("mailto:suporte@mail.example?subject=a#x"));
    }
}
