/*
 * Converts JSON text, bytes, streams and trees into typed objects, and objects back into bytes,
 * all through one shared Jackson ObjectMapper. Each parse variant returns null when the type or
 * input is null or when Jackson throws, and the failure is only logged as a warning, so callers
 * must check for null instead of catching. The tree-list variant reuses the single-node parse for
 * each element, while the stream-list variant returns an empty list on failure rather than null.
 */
package com.dravabex.sylvain.pimpmywall.helper;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to serialise or deserialise objects
 *
 */
public class ParserJacksonHelper {

    private static final String TAG = "ParserJacksonHelper";

    /**
     * Shared by every method here, and getMapper hands out this same instance, so a setting
     * changed through it applies to all later parses. With ACCEPT_SINGLE_VALUE_AS_ARRAY, a lone
     * JSON object read into a list type becomes a one-element list instead of a mapping error.
     */
    private static ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,true);

    private ParserJacksonHelper() {
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Returns null for a null type, null text or any read failure; an empty string fails to parse
     * and also gives null.
     */
    public static <T> T parse(TypeReference<T> type, String json) {
        T ret = null;

        if (type != null && json != null) {
            try {
                ret = mapper.readValue(json, type);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
                Log.w(TAG, e);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return ret;
    }

    public static <T> T parse(TypeReference<T> type, byte[] bytes) {
        T ret = null;

        if (type != null && bytes != null) {
            try {
                ret = mapper.readValue(bytes, type);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
                Log.w(TAG, e);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return ret;
    }

    public static <T> T parse(TypeReference<T> type, InputStream inputStream) {
        T ret = null;

        if (type != null && inputStream != null) {
            try {
                ret = mapper.readValue(inputStream, type);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
                Log.w(TAG, e);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return ret;
    }

    /**
     * The node is written back out as text and parsed again; unlike the other overloads a null
     * node is not rejected but becomes the text "null", which reads as a null result.
     */
    public static <T> T parse(TypeReference<T> type, JsonNode json) {
        T ret = null;

        if (type != null) {
            try {
                ret = mapper.readValue(String.valueOf(json), type);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
                Log.w(TAG, e);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return ret;
    }

    /**
     * Returns null, not an empty list, when the node is null or has no elements. Elements are read
     * by index, and each one is parsed on its own, so a failing element becomes a null entry while
     * the list keeps its length.
     */
    public static <T> List<T> parseListNode(TypeReference<T> type, JsonNode jsonNode) {
        List<T> resultList = null;

        if (type != null && jsonNode != null && jsonNode.size() > 0) {
            resultList = new ArrayList<T>();

            for (int i = 0; i < jsonNode.size(); i++) {
                resultList.add(parse(type, jsonNode.get(i)));
            }
        }

        return resultList;
    }

    public static <T> List<T> parseListNode(Class<T> type, InputStream inputStream) {
        try {
            // The collection type is built at runtime because erasure leaves no List<T> class to
            // pass; a null stream or bad content lands in the catch.
            return mapper.readValue(inputStream, mapper.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns null if Jackson cannot write the object; a null object is written as the JSON text
     * null.
     */
    public static byte[] serializeObject(Object object) {
        byte[] ret = null;

        try {
            ret = ParserJacksonHelper.getMapper().writeValueAsBytes(object);
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        return ret;
    }
}
