/*
 * Checks how PrestoMessage reads its JSON body, how SuggestedResponse filters suggestions, and how
 * a send reply is merged into a draft. A message is built from a raw string plus ids. When the
 * string is JSON, its type, id and suggestions come from it; otherwise the constructor's values
 * are used.
 */
package com.yahoo.presto.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrestoMessageTest {

    @Test
    public void aMessageIsTypedAndItsIdAndSuggestionsReadFromItsJson() {
        PrestoMessage card = new PrestoMessage("{\"type\":\"GROUP_MEMBER_LEFT\",\"presto_data\":{\"msg_id\":\"m9\","
                + "\"suggested_responses\":[\"Yes\"]}}", "5", "bob", null, "c1", "b1", "local", false);
        assertEquals(8, card.getMessageType());
        // The id is read from presto_data, not from the constructor's message id, which is local
        // here.
        assertEquals("m9", card.getMessageId());
        assertEquals("Yes", card.getSuggestedResponses().get(0).text);

        // Plain text is not JSON: it gets type 1, no parsed body, and the id passed to the
        // constructor.
        PrestoMessage plain = new PrestoMessage("just words", "5", "bob", null, "c1", "b1", "local", false);
        assertEquals(1, plain.getMessageType());
        assertNull(plain.getParsedMessage());
        assertEquals("local", plain.getMessageId());
        // An unknown type such as sticker gets the same type code as plain text.
        assertEquals(1, new PrestoMessage("{\"type\":\"sticker\"}", "5", "bob", null, "c1", null, null, false).getMessageType());
    }

    @Test
    public void suggestionsOfOtherKindsAreLeftOut() throws Exception {
        // Strings and objects are kept, while the number and null are left out, which gives two.
        List<SuggestedResponse> parsed = SuggestedResponse.parse(new JSONArray(
                "[\"Hi\", {\"text\":\"Open\",\"url\":\"https://a.example\"}, 3, null]"));
        assertEquals(2, parsed.size());
        assertNull(parsed.get(0).payload);
        // A string suggestion has a null payload, while an object without a payload gets an empty
        // string.
        assertEquals("", parsed.get(1).payload);
        assertEquals("https://a.example", parsed.get(1).url);
        // A null array gives an empty list rather than an exception.
        assertTrue(SuggestedResponse.parse((JSONArray) null).isEmpty());
    }

    @Test
    public void theSendReplyGivesTheServersIdsToTheDraft() throws Exception {
        PrestoMessageResponse response = PrestoMessageResponseParser.parse(new JsonReader(new StringReader(
                "{\"batch_id\":\"b7\",\"timestamp\":\"2017-03-14T21:26:00.000Z\",\"extra\":1,"
                        + "\"messages\":[{\"type\":\"text\",\"text\":\"Hi\",\"msg_id\":\"m7\",\"payload\":\"P\"}]}")));
        assertEquals("m7", response.prestoMessageList.get(0).message_id);

        PrestoMessage draft = new PrestoMessage(PrestoMessage.buildTextMessage("Hi", "ann", "local").toString(),
                "5", "ann", null, "c1", null, "local", true);
        // Merging takes the server's message id, batch id and timestamp from the reply and clears
        // the draft flag.
        draft.mergeMessageFromResponse(response);
        assertEquals("m7", draft.getMessageId());
        assertEquals("b7", draft.mBatchId);
        assertEquals(1489526760000L, draft.mTimeStampUTCMillis);
        assertEquals(false, draft.isDraft);
    }
}
