/*
 * Collects an API key, a channel id and a data map into a BaiduMessage, which Jackson turns into
 * JSON with the keys api_key, channel_id and message. Each setter returns the builder for
 * chaining; a second call overwrites the value, and a repeated key in addMessageData replaces the
 * earlier entry.
 */
package com.dalvavio.mobilecontrol.server.androidnotify.baidu.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.json.stream.JsonGenerationException;

/**
 * Builder of the JSON message that asks the services gateway to send a Baidu push message to one channel.
 */
public class BaiduMessageBuilder {

	private final BaiduMessage message = new BaiduMessage();

	public BaiduMessageBuilder apiKey(String apiKey) {
		message.apiKey = apiKey;
		return this;
	}

	public BaiduMessageBuilder channelId(String channelId) {
		message.channelId = channelId;
		return this;
	}

	public BaiduMessageBuilder addMessageData(String key, Object value) {
		message.data.put(key, value);
		return this;
	}

	/**
	 * Jackson's IOException is rethrown as JsonGenerationException with the cause kept, so callers
	 * handle one exception type.
	 */
	public String buildBaiduMessageJson() throws JsonGenerationException {
		try {
			return new ObjectMapper().writeValueAsString(message);
		} catch (IOException e) {
			throw new JsonGenerationException("could not write baidu message json", e);
		}
	}

	static class BaiduMessage {

		@JsonProperty("api_key")
		String apiKey;

		@JsonProperty("channel_id")
		String channelId;

		@JsonProperty("message")
		final Map<String, Object> data = new HashMap<String, Object>();
	}
}
