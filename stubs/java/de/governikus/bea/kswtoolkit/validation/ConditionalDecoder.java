/* Stand-in for the beA SDK's ConditionalDecoder: the Feign decoder of the validation service's answers. */
package de.governikus.bea.kswtoolkit.validation;

import feign.Response;
import feign.codec.Decoder;

import java.lang.reflect.Type;

public class ConditionalDecoder implements Decoder {

    /**
     * This stub always throws, whereas a Feign Decoder turns the response into the requested type.
     */
    @Override
    public Object decode(Response response, Type type) {
        throw new UnsupportedOperationException("not yet");
    }
}
