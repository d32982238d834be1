/*
 * Checks MessageFactory's text frames: each message type encodes to semicolon-separated fields
 * ending in a newline and decodes back to the same type and values. decode returns null for any
 * frame it cannot parse.
 */
package pl.com.jaldetra.caliper.messaging;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MessageFactoryTest {

    @Test
    public void framesReadBackAsTheirMessages() {
        assertEquals("C;i;b\n", MessageFactory.encode(MessageFactory.createConfigurationMessage('i', 'b')));
        // The second and third fields of a configuration frame decode as unit and mode.
        Message configuration = MessageFactory.decode("C;i;b\n");
        assertEquals(Message.Type.CONFIGURATION, configuration.getType());
        assertEquals('i', configuration.getUnit());
        assertEquals('b', configuration.getMode());

        assertEquals(Message.Type.CONFIGURATION_CONFIRMATION,
                MessageFactory.decode(MessageFactory.encode(MessageFactory.createConfirmationMessage())).getType());

        String frame = MessageFactory.encode(MessageFactory.createSurveyMessage(23.5, 4));
        assertEquals("S;23.5;4\n", frame);
        Message reading = MessageFactory.decode(frame);
        assertEquals(Message.Type.SURVEY, reading.getType());
        assertEquals(23.5, reading.getValue(), 0);
        assertEquals(4, reading.getDecimalPushNo());
        // 12000000.25 survives the round trip only if encode writes it without an exponent, since
        // decode rejects a value such as 1.0E7.
        assertEquals(12000000.25, MessageFactory.decode(MessageFactory.encode(
                MessageFactory.createSurveyMessage(12000000.25, 7))).getValue(), 0);
    }

    @Test
    public void malformedFramesAreRejected() {
        assertNull(MessageFactory.decode(""));
        // Rejected here: a decimal comma, exponent notation, a missing field, a negative count, an
        // unaccepted unit letter, a frame with no field after the type, and an unknown type
        // letter.
        assertNull(MessageFactory.decode("S;23,5;4\n"));
        assertNull(MessageFactory.decode("S;1.0E7;4"));
        assertNull(MessageFactory.decode("S;23.5"));
        assertNull(MessageFactory.decode("S;23.5;-4"));
        assertNull(MessageFactory.decode("C;m;b"));
        assertNull(MessageFactory.decode("K;"));
        assertNull(MessageFactory.decode("X;1;2"));
    }
}
