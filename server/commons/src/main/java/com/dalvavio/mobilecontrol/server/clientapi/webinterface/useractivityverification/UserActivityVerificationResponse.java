/*
 * Turns one stored user activity verification into the JSON shape sent to a device, localised to a
 * language and optionally a timezone. The static factory picks a language that the entity's
 * messages contain, runs every message of that language through a caller-supplied formatter, then
 * looks up the caption, question and option texts by their message keys. The expiry time becomes a
 * UTC ISO string. Options travel twice: as a key-to-text map and as the ordered key list. Null
 * result, options and order fields are left out of the JSON.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.useractivityverification;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.api.dataformatter.DataFormatterOptions;
import com.dalvavio.mobilecontrol.server.commons.useractivityverification.UserActivityVerificationEntity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class UserActivityVerificationResponse {
    /**
     * Fallback language tag, "en". It is used whenever the requested tag is null or is not a key
     * of the entity's message map.
     */
    public static final String DEFAULT_LANG = Locale.ENGLISH.toLanguageTag();

    @JsonProperty(required = true, value = "attestationId")
    private String attestationId;

    @JsonProperty(required = true, value = "expiresAt")
    private String expiresAtTimestamp;

    @JsonProperty(required = true, value = "caption")
    private String caption;

    @JsonProperty(required = true, value = "question")
    private String question;

    @JsonProperty(value = "result")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String result;

    /**
     * Maps each option message key to its translated text. The map is a HashMap and has no order,
     * so optionsOrder carries the display order.
     */
    @JsonProperty(value = "options")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> options;

    @JsonProperty(value = "optionsOrder")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> optionsOrder;

    /**
     * The formatter is applied to every message of the chosen language before any lookup happens.
     * Caption, question and options therefore all receive the same locale and timezone options.
     */
    public static UserActivityVerificationResponse fromUserActivityVerificationEntity(UserActivityVerificationEntity uae,
                                                                               final String languageTag,
                                                                               final String timezoneOffset,
                                                                               final BiFunction<String, DataFormatterOptions, String> messageFormatter) {
        // An exact tag match is required, so a request for "de-DE" falls back to "en" when the
        // messages are only stored under "de".
        final String effectiveLanguageTag = getDesiredOrDefaultLocale(languageTag, uae.getPayload().getMessages());
        Locale locale = Locale.forLanguageTag(effectiveLanguageTag);
        Map<String, String> translationMap = uae.getPayload().getMessages().get(effectiveLanguageTag);

        DataFormatterOptions dataFormatterOptions = new DataFormatterOptions().withLocale(locale);
        // The timezone is attached only when the caller sent one. Otherwise the formatter gets
        // options with a locale only.
        handleTimezoneOffset(timezoneOffset, dataFormatterOptions);


        // Replaces the raw map with a new map holding the formatted texts under the same keys; the
        // entity's own map is left unchanged.
        translationMap =
                translationMap.entrySet().stream()
                        .collect(Collectors.toMap(
                               Map.Entry::getKey,
                               entry -> messageFormatter.apply(entry.getValue(), dataFormatterOptions)
                        ));

        UserActivityVerificationResponse response = new UserActivityVerificationResponse();
        response.setAttestationId(uae.getAttestationId());
        // Epoch milliseconds are rendered at offset UTC. For example, 0 becomes
        // "1970-01-01T00:00Z".
        response.setExpiresAtTimestamp(ZonedDateTime.ofInstant(Instant.ofEpochMilli(uae.getExpiresAtEpochMillis()), ZoneOffset.UTC).toString());
        response.setResult(uae.getResult());


        final String captionKey = uae.getPayload().getCaptionMessageKey();
        // A key absent from the chosen language yields a null caption; the same holds for the
        // question below.
        String desiredCaption = translationMap.get(captionKey);
        response.setCaption(desiredCaption);


        final String questionKey = uae.getPayload().getQuestionMessageKey();
        String desiredQuestion = translationMap.get(questionKey);
        response.setQuestion(desiredQuestion);


        // Null when the entity has no option keys, so the JSON then has neither options nor
        // optionsOrder.
        final Map<String, String> options = extractOptionMap(uae.getPayload().getOptionMessageKeys(), translationMap);
        response.setOptions(options);

        // Keeps the entity's own key list, so the client can show the map entries in this order.
        response.setOptionsOrder(uae.getPayload().getOptionMessageKeys());

        return response;
    }

    /**
     * ZoneId.of accepts region ids and offsets. An invalid value throws DateTimeException here;
     * the interface rejects such values during input validation before reaching this point.
     */
    static void handleTimezoneOffset(String timezoneOffset, DataFormatterOptions dataFormatterOptions) {
        if (timezoneOffset == null) {
            return;
        }
        dataFormatterOptions.withTimezone(ZoneId.of(timezoneOffset));
    }

    /**
     * With messages for "de" and "en": "de" returns "de", while "fr" or null returns "en".
     */
    static String getDesiredOrDefaultLocale(String locale, Map<String, Map<String, String>> messages) {
        if (locale != null && messages.containsKey(locale)) {
            return locale;
        }
        return DEFAULT_LANG;
    }

    /**
     * Collects each key to its translation. A key missing from translationMap is kept with a null
     * value rather than dropped, since HashMap.put allows null values.
     */
    static Map<String, String> extractOptionMap(List<String> options, Map<String, String> translationMap) {
        if (options == null) {
            return null;
        }
        return options.stream().collect(HashMap::new, (map, key) -> map.put(key, translationMap.get(key)), HashMap::putAll);
    }

    public String getAttestationId() {
        return attestationId;
    }

    public void setAttestationId(String attestationId) {
        this.attestationId = attestationId;
    }

    public String getExpiresAtTimestamp() {
        return expiresAtTimestamp;
    }

    public void setExpiresAtTimestamp(String expiresAtTimestamp) {
        this.expiresAtTimestamp = expiresAtTimestamp;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public List<String> getOptionsOrder() {
        return optionsOrder;
    }

    public void setOptionsOrder(List<String> optionsOrder) {
        this.optionsOrder = optionsOrder;
    }

    /**
     * Compares all seven fields, including the options map and the order list, matching hashCode
     * below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserActivityVerificationResponse that = (UserActivityVerificationResponse) o;
        return Objects.equals(attestationId, that.attestationId) && Objects.equals(expiresAtTimestamp, that.expiresAtTimestamp) && Objects.equals(caption, that.caption) && Objects.equals(question, that.question) && Objects.equals(result, that.result) && Objects.equals(options, that.options) && Objects.equals(optionsOrder, that.optionsOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attestationId, expiresAtTimestamp, caption, question, result, options, optionsOrder);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", UserActivityVerificationResponse.class.getSimpleName() + "[", "]")
                .add("attestationId='" + attestationId + "'")
                .add("expiresAtTimestamp='" + expiresAtTimestamp + "'")
                .add("caption='" + caption + "'")
                .add("question='" + question + "'")
                .add("result='" + result + "'")
                .add("options=" + options)
                .add("optionsOrder=" + optionsOrder)
                .toString();
    }
}
