package pl.com.jaldetra.caliper.messaging;

import java.math.BigDecimal;

/**
 * Creates messages and turns them into frames and back.
 *
 * A frame is one line of ASCII text ended by '\n', with its fields separated by ';':
 * <ul>
 * <li>configuration, app to caliper: {@code C;<unit>;<mode>}, the unit 'c' (centimetres) or 'i'
 * (inches) and a one-character mode, e.g. {@code C;c;b};</li>
 * <li>confirmation, caliper to app: {@code K};</li>
 * <li>survey reading, caliper to app: {@code S;<value>;<push number>}, the value a decimal number
 * in the configured unit with '.' before its fraction and no exponent, the push number a decimal
 * integer of at most 9 digits, e.g. {@code S;23.5;4}.</li>
 * </ul>
 * Any other line is malformed: decode returns null for it.
 */
public class MessageFactory {

    private static final String SEPARATOR = ";";
    private static final String END = "\n";

    public static Message createConfigurationMessage(char unit, char mode) {
        return new Message(Message.Type.CONFIGURATION, unit, mode, 0, 0);
    }

    public static Message createConfirmationMessage() {
        return new Message(Message.Type.CONFIGURATION_CONFIRMATION, ' ', ' ', 0, 0);
    }

    /**
     * @throws IllegalArgumentException for a value that is not a finite number or a negative push
     *                                  number, which no frame can carry
     */
    public static Message createSurveyMessage(double value, int pushNo) {
        if (Double.isNaN(value) || Double.isInfinite(value) || (pushNo < 0)) {
            throw new IllegalArgumentException("no survey frame for " + value + ", " + pushNo);
        }
        return new Message(Message.Type.SURVEY, ' ', ' ', value, pushNo);
    }

    /**
     * The frame of the message, '\n' included.
     */
    public static String encode(Message message) {
        switch (message.getType()) {
            case CONFIGURATION:
                return "C" + SEPARATOR + message.getUnit() + SEPARATOR + message.getMode() + END;
            case CONFIGURATION_CONFIRMATION:
                return "K" + END;
            default:
                return "S" + SEPARATOR + BigDecimal.valueOf(message.getValue()).toPlainString()
                        + SEPARATOR + message.getDecimalPushNo() + END;
        }
    }

    /**
     * Reads one frame; its ending '\n' (or "\r\n") may be left off.
     *
     * @return the message, or null when the frame is malformed
     */
    public static Message decode(String frame) {
        if (frame.endsWith("\n")) {
            frame = frame.substring(0, frame.length() - 1);
        }
        if (frame.endsWith("\r")) {
            frame = frame.substring(0, frame.length() - 1);
        }
        String[] fields = frame.split(SEPARATOR, -1);
        if ((fields.length == 1) && fields[0].equals("K")) {
            return createConfirmationMessage();
        }
        if (fields.length != 3) {
            return null;
        }
        if (fields[0].equals("C") && (fields[1].equals("c") || fields[1].equals("i"))
                && (fields[2].length() == 1)) {
            return createConfigurationMessage(fields[1].charAt(0), fields[2].charAt(0));
        }
        if (fields[0].equals("S") && fields[1].matches("-?[0-9]+(\\.[0-9]+)?")
                && fields[2].matches("[0-9]{1,9}")) {
            return createSurveyMessage(Double.parseDouble(fields[1]), Integer.parseInt(fields[2]));
        }
        return null;
    }
}
