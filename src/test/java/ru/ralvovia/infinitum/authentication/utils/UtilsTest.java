/*
 * Tests the static helpers for the phone and email format, the order in which verification-code
 * errors are reported, and how SMS sending reacts to the gateway's HTTP status or to its absence.
 */
package ru.ralvovia.infinitum.authentication.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import ru.ralvovia.infinitum.authentication.SmsGateway;

class UtilsTest {

    @Test
    void phoneIsElevenDigitsAndEmailIsWhatKeycloakAccepts() {
        // A phone number must be exactly eleven digits: a leading plus sign or ten digits is
        // rejected.
        assertTrue(Utils.isPhone("79001234567"));
        assertFalse(Utils.isPhone("+79001234567"));
        assertFalse(Utils.isPhone("7900123456"));
        assertTrue(Utils.isEmail("ivan@example.com"));
        assertFalse(Utils.isEmail("ivan@"));
        assertFalse(Utils.isEmail(" "));
    }

    @Test
    void codeIsCheckedForDateThenExpiryThenValue() {
        Duration lifetime = Duration.ofMinutes(5);
        Instant expired = Instant.now().minus(Duration.ofMinutes(6));
        // A missing creation date is reported first, even when both codes match.
        assertEquals("verificationCodeCreationDateNotFoundMessage", VerificationUtils.getErrorMessage("1", "1", null, lifetime));
        // Six minutes old against a five-minute lifetime is expired, and expiry is checked before
        // the codes are compared.
        assertEquals("verificationCodeCreationDateExpiredMessage", VerificationUtils.getErrorMessage("1", "1", expired, lifetime));
        assertEquals("verificationCodeIsWrongMessage", VerificationUtils.getErrorMessage("1", "2", Instant.now(), lifetime));
        // A null first code counts as a wrong code instead of causing an error.
        assertEquals("verificationCodeIsWrongMessage", VerificationUtils.getErrorMessage(null, "2", Instant.now(), lifetime));
        assertNull(VerificationUtils.getErrorMessage("1", "1", Instant.now(), lifetime));
    }

    @Test
    void gatewayAnswerDecidesWhetherSmsWasSent() throws Exception {
        try (SmsGateway gateway = new SmsGateway()) {
            // 299 is still a 2xx status, so the send has to return without throwing.
            gateway.status = 299;
            SMSUtils.sms("79001234567", "hello");
            gateway.status = 503;
            // The gateway's message field has to appear in the exception text.
            gateway.answer = "{\"message\":\"gateway down\"}";
            SMSException refused = assertThrows(SMSException.class, () -> SMSUtils.sms("79001234567", "hello"));
            assertTrue(refused.getMessage().contains("gateway down"), refused.getMessage());
        }
        // Once the gateway is closed, a failed connection is also reported as an SMSException.
        assertThrows(SMSException.class, () -> SMSUtils.sms("79001234567", "hello"));
    }
}
