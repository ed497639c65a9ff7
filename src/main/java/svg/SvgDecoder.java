package svg;

import androidx.annotation.NonNull;

import b5.j_2;

import java.io.IOException;
import java.io.InputStream;

import q5.c_2;
import q5.e_2;

import t4.i_2;
import t4.k_2;

import v4.v_2;

public class SvgDecoder implements k_2<InputStream, c_2> {
    @Override
    public v_2<c_2> b(@NonNull InputStream source, int width, int height, @NonNull i_2 options) throws IOException {
        try {
            c_2 svg = c_2.a(source);
            return new j_2<>(svg);
        } catch (e_2 ex) {
            // A parse failure is rethrown as IOException with its cause kept, the only checked
            // exception this method declares.
            throw new IOException("Cannot load SVG from stream", ex);
        }
    }

    @Override
    public boolean a(@NonNull InputStream source, @NonNull i_2 options) {
        // Accepts every source without reading from it.
        return true;
    }
}
