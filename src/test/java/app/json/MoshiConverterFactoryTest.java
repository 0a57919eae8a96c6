/*
 * Runs a LoginResponse through both converters of the factory. The response side must skip a
 * leading byte-order mark and a trailing newline, and must reject a second JSON document. The
 * request side must write JSON with a UTF-8 content type.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.squareup.moshi.JsonDataException;
import com.talritor.sm.models.LoginResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

import retrofit2.Converter;

public class MoshiConverterFactoryTest {
    private static final Annotation[] NONE = new Annotation[0];
    private static final MediaType JSON = MediaType.get("application/json");

    @SuppressWarnings("unchecked")
    @Test
    public void convertsBothWaysSkippingBomAndRejectingTrailingData() throws Exception {
        MoshiConverterFactory factory = MoshiConverterFactory.create();
        Converter<ResponseBody, ?> in = factory.responseBodyConverter(LoginResponse.class, NONE, null);
        LoginResponse login = (LoginResponse) in.convert(
                ResponseBody.create("\uFEFF{\"auth_token\":\"t1\",\"account_number\":\"100245\"}\n", JSON));
        assertEquals("t1", login.auth_token);
        assertEquals("100245", login.account_number);
        // is_impersonating is absent from the body, so the Boolean stays null.
        assertNull(login.is_impersonating);
        try {
            in.convert(ResponseBody.create("{\"auth_token\":\"t1\"}{\"auth_token\":\"t2\"}", JSON));
            fail("a second document was accepted");
        } catch (IOException | JsonDataException expected) {
            // The strict reader already refuses the second document (JsonEncodingException).
        }

        Converter<LoginResponse, RequestBody> out = (Converter<LoginResponse, RequestBody>)
                factory.requestBodyConverter(LoginResponse.class, NONE, NONE, null);
        login.is_impersonating = true;
        RequestBody body = out.convert(login);
        assertEquals("application/json; charset=UTF-8", body.contentType().toString());
        Buffer sent = new Buffer();
        body.writeTo(sent);
        // Keys come out in alphabetical order, not in declaration order, and the flag set above is
        // now written as true.
        assertEquals("{\"account_number\":\"100245\",\"auth_token\":\"t1\",\"is_impersonating\":true}", sent.readUtf8());
    }
}
