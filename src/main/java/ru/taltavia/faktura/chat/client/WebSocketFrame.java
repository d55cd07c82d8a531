package ru.taltavia.faktura.chat.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * Фрейм протокола WebSocket (RFC 6455, раздел 5).
 */
public class WebSocketFrame {

    static final int CONTINUATION = 0x0;
    static final int TEXT = 0x1;
    static final int CLOSE = 0x8;
    static final int PING = 0x9;
    static final int PONG = 0xA;

    /** Код "закрыт без кода" (RFC 6455, 7.4.1) */
    private static final int NO_CLOSE_CODE = 1005;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    final boolean fin;
    final int opcode;
    final byte[] payload;

    private WebSocketFrame(boolean fin, int opcode, byte[] payload) {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }

    static WebSocketFrame text(String text) {
        return new WebSocketFrame(true, TEXT, text.getBytes(UTF_8));
    }

    static WebSocketFrame close(int code) {
        return new WebSocketFrame(true, CLOSE, new byte[]{(byte) (code >> 8), (byte) code});
    }

    static WebSocketFrame pong(byte[] payload) {
        return new WebSocketFrame(true, PONG, payload);
    }

    /**
     * Код закрытия close-фрейма (1005, если код не передан)
     */
    public int getCloseCode() {
        if (payload.length < 2) {
            return NO_CLOSE_CODE;
        }
        return ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
    }

    public String getPayloadText() {
        return new String(payload, UTF_8);
    }

    /**
     * Читает фрейм сервера. Фреймы сервера не маскируются, расширения не согласуются.
     */
    static WebSocketFrame read(DataInputStream in) throws IOException, WebSocketException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        if ((b0 & 0x70) != 0) {
            throw new WebSocketException("Non-zero reserved bits in a frame");
        }
        if ((b1 & 0x80) != 0) {
            throw new WebSocketException("A masked frame from the server");
        }
        long length = b1 & 0x7F;
        if (length == 126) {
            length = in.readUnsignedShort();
        } else if (length == 127) {
            length = in.readLong();
        }
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new WebSocketException("Invalid frame payload length: " + length);
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        return new WebSocketFrame((b0 & 0x80) != 0, b0 & 0x0F, payload);
    }

    /**
     * Пишет фрейм клиента: полезная нагрузка маскируется случайным ключом.
     */
    void write(OutputStream out, Random random) throws IOException {
        int length = payload.length;
        byte[] frame = new byte[14 + length];
        int pos = 0;
        frame[pos++] = (byte) ((fin ? 0x80 : 0) | opcode);
        if (length < 126) {
            frame[pos++] = (byte) (0x80 | length);
        } else if (length <= 0xFFFF) {
            frame[pos++] = (byte) (0x80 | 126);
            frame[pos++] = (byte) (length >> 8);
            frame[pos++] = (byte) length;
        } else {
            frame[pos++] = (byte) (0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame[pos++] = (byte) ((long) length >> shift);
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, pos, 4);
        pos += 4;
        for (int i = 0; i < length; i++) {
            frame[pos++] = (byte) (payload[i] ^ mask[i % 4]);
        }
        out.write(frame, 0, pos);
        out.flush();
    }
}
