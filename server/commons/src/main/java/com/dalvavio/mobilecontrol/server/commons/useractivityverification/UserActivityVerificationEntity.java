package com.dalvavio.mobilecontrol.server.commons.useractivityverification;

import java.util.List;
import java.util.Map;

/**
 * A user activity verification (attestation) that a user answers on a device: its texts by language, the keys of
 * its caption, question and options, when it expires and the answer given.
 */
public class UserActivityVerificationEntity {

    private String attestationId;
    private long expiresAtEpochMillis;
    private String result;
    private Payload payload;

    public String getAttestationId() {
        return attestationId;
    }

    public long getExpiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    public String getResult() {
        return result;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The texts: language tag to message key to message.
     */
    public static class Payload {

        private Map<String, Map<String, String>> messages;
        private String captionMessageKey;
        private String questionMessageKey;
        private List<String> optionMessageKeys;

        public Map<String, Map<String, String>> getMessages() {
            return messages;
        }

        public String getCaptionMessageKey() {
            return captionMessageKey;
        }

        public String getQuestionMessageKey() {
            return questionMessageKey;
        }

        public List<String> getOptionMessageKeys() {
            return optionMessageKeys;
        }
    }
}
