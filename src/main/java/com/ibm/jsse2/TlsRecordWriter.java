package com.ibm.jsse2;

import static com.ibm.jsse2.CipherSuiteUtil.RECORD_HEADER_SIZE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TlsRecordWriter extends OutputRecord implements RecordWriter {
  private OutputStream outputStream = null;

  private static final String[] logMessages;

  TlsRecordWriter(ProtocolContext transcript) {
    this(transcript, null);
  }

  TlsRecordWriter(ProtocolContext transcript, TransportContext conContext) {
    super(transcript, Connection.initial());
    this.conContext = conContext;
    this.maxPacketSize = 16709;
    this.protocolVersion = ProtocolVersion.NONE;
  }

  @Override
  void writeAlert(byte level, byte description) throws IOException {
    this.lock.lock();

    try {
      if (this.isClosed()) {
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[18])) {
          SSLLogger.warning(logMessages[16] + Alert.nameOf(description));
        }

        return;
      }

      int alertOffset = RECORD_HEADER_SIZE + this.connection.extraHeaderSize();
      this.count = alertOffset;
      this.write(level);
      this.write(description);
      if (SSLLogger.isOn && SSLLogger.isOn(logMessages[12])) {
        SSLLogger.fine(
            logMessages[10]
                + this.protocolVersion
                + " "
                + ContentType.ALERT.name
                + ""
                + Alert.nameOf(description)
                + logMessages[11]
                + (this.count - RECORD_HEADER_SIZE));
      }

      this.encodeBufferedRecord(this.connection, ContentType.ALERT.id, RECORD_HEADER_SIZE);
      this.outputStream.write(this.buf, 0, this.count);
      this.outputStream.flush();
      if (SSLLogger.isOn && SSLLogger.isOn(logMessages[13])) {
        SSLLogger.fine(logMessages[2], new ByteArrayInputStream(this.buf, 0, this.count));
      }

      this.count = 0;
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  void writeFragment(byte[] source, int offset, int len) throws IOException {
    this.lock.lock();

    try {
      if (this.isClosed()) {
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[7])) {
          SSLLogger.warning(logMessages[6], ByteBuffer.wrap(source, offset, len));
        }

        return;
      }

      if (this.firstMessage) {
        this.firstMessage = false;
        // an SSL 2.0 style ClientHello with an empty session id is sent in the v2 format
        if (this.recordVersion == ProtocolVersion.SSL20Hello
            && source[offset] == HandshakeType.CLIENT_HELLO.id
            && source[offset + 4 + 2 + 32] == 0) {
          ByteBuffer v2 = this.encodeV2ClientHello(source, offset + 4, len - 4);
          byte[] v2Data = v2.array();
          int v2Len = v2.limit();
          this.transcript.update(v2Data, 2, v2Len - 2);
          if (SSLLogger.isOn && SSLLogger.isOn(logMessages[19])) {
            SSLLogger.fine(logMessages[14] + v2Len);
          }

          this.outputStream.write(v2Data, 0, v2Len);
          this.outputStream.flush();
          if (SSLLogger.isOn && SSLLogger.isOn(logMessages[5])) {
            SSLLogger.fine(logMessages[1], new ByteArrayInputStream(v2Data, 0, v2Len));
          }

          return;
        }
      }

      if (this.transcript.accepts(source[0])) {
        this.transcript.update(source, offset, len);
      }

      int maxPayload = this.computeMaxPayload();
      int headerLen = RECORD_HEADER_SIZE + this.connection.extraHeaderSize();
      if (this.count == 0) {
        this.count = headerLen;
      }

      if (this.count - headerLen < maxPayload - len) {
        this.write(source, offset, len);
        return;
      }

      int pos = offset;
      int endPos = offset + len;

      while (pos < endPos) {
        int remaining = endPos - pos + (this.count - headerLen);
        int fragSize = Math.min(maxPayload, remaining);
        this.write(source, pos, fragSize);
        if (remaining < maxPayload) {
          return;
        }

        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[12])) {
          SSLLogger.fine(
              logMessages[3]
                  + this.protocolVersion
                  + " "
                  + ContentType.HANDSHAKE.name
                  + logMessages[8]
                  + (this.count - RECORD_HEADER_SIZE));
        }

        this.encodeBufferedRecord(this.connection, ContentType.HANDSHAKE.id, RECORD_HEADER_SIZE);
        this.outputStream.write(this.buf, 0, this.count);
        this.outputStream.flush();
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[13])) {
          SSLLogger.fine(logMessages[2], new ByteArrayInputStream(this.buf, 0, this.count));
        }

        pos += fragSize;
        this.count = headerLen;
      }
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  void flushPending() throws IOException {
    this.lock.lock();

    try {
      if (this.isClosed()) {
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[18])) {
          SSLLogger.warning(logMessages[0]);
        }

        return;
      }

      int headerLen = RECORD_HEADER_SIZE + this.connection.extraHeaderSize();
      this.count = headerLen;
      this.write(1);
      this.encodeBufferedRecord(this.connection, ContentType.CHANGE_CIPHER_SPEC.id, RECORD_HEADER_SIZE);
      this.outputStream.write(this.buf, 0, this.count);
      if (SSLLogger.isOn && SSLLogger.isOn(logMessages[13])) {
        SSLLogger.fine(logMessages[2], new ByteArrayInputStream(this.buf, 0, this.count));
      }

      this.count = 0;
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  void resetState() {
    this.connection.dispose();
  }

  @Override
  public void flush() throws IOException {
    this.lock.lock();

    try {
      int headerLen = RECORD_HEADER_SIZE + this.connection.extraHeaderSize();
      if (this.count <= headerLen) {
        return;
      }

      if (SSLLogger.isOn && SSLLogger.isOn(logMessages[12])) {
        SSLLogger.fine(
            logMessages[10]
                + this.protocolVersion
                + " "
                + ContentType.HANDSHAKE.name
                + logMessages[15]
                + (this.count - RECORD_HEADER_SIZE));
      }

      this.encodeBufferedRecord(this.connection, ContentType.HANDSHAKE.id, RECORD_HEADER_SIZE);
      this.outputStream.write(this.buf, 0, this.count);
      this.outputStream.flush();
      if (SSLLogger.isOn && SSLLogger.isOn(logMessages[13])) {
        SSLLogger.fine(logMessages[2], new ByteArrayInputStream(this.buf, 0, this.count));
      }

      this.count = 0;
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  void writeDirect(byte[] source, int offset, int len) throws IOException {
    this.lock.lock();

    try {
      if (this.isClosed()) {
        throw new SocketException(logMessages[17]);
      }

      if (this.connection.authenticator.isSequenceExhausted()) {
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[18])) {
          SSLLogger.fine(logMessages[9]);
        }

        throw new SSLHandshakeException(logMessages[4]);
      }

      int pos = offset;
      int endPos = offset + len;
      boolean firstRecord = true;

      while (pos < endPos) {
        int maxFragmentSize;
        if (this.maxPacketSize > 0) {
          maxFragmentSize = Math.min(16709, this.maxPacketSize);
          maxFragmentSize = Math.min(this.connection.fragmentSize(maxFragmentSize, RECORD_HEADER_SIZE), 16384);
        } else {
          maxFragmentSize = 16384;
        }
        int fragMax = this.computeMaxPayload(maxFragmentSize);

        int fragSize;
        if (firstRecord && this.needsRecordSplit()) {
          fragSize = 1;
          firstRecord = false;
        } else {
          fragSize = Math.min(fragMax, endPos - pos);
        }

        int headerLen = RECORD_HEADER_SIZE + this.connection.extraHeaderSize();
        this.count = headerLen;
        this.write(source, pos, fragSize);
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[12])) {
          SSLLogger.fine(
              logMessages[10]
                  + this.protocolVersion
                  + " "
                  + ContentType.APPLICATION_DATA.name
                  + logMessages[15]
                  + (this.count - headerLen));
        }

        this.encodeBufferedRecord(this.connection, ContentType.APPLICATION_DATA.id, RECORD_HEADER_SIZE);
        this.outputStream.write(this.buf, 0, this.count);
        this.outputStream.flush();
        if (SSLLogger.isOn && SSLLogger.isOn(logMessages[13])) {
          SSLLogger.fine(logMessages[2], new ByteArrayInputStream(this.buf, 0, this.count));
        }

        this.count = 0;
        if (this.firstApplicationRecord) {
          this.firstApplicationRecord = false;
        }

        pos += fragSize;
      }

    } finally {
      this.lock.unlock();
    }
  }

  @Override
  void deliverTo(OutputStream stream) {
    this.lock.lock();

    try {
      this.outputStream = stream;
    } finally {
      this.lock.unlock();
    }
  }

  private boolean needsRecordSplit() {
    return !this.protocolVersion.isModern()
        && this.connection.isBlockCipher()
        && !this.firstApplicationRecord
        && HandshakeCodec.splitEnabled;
  }

  private int computeMaxPayload() {
    int maxFragmentSize;
    if (this.maxPacketSize > 0) {
      maxFragmentSize = Math.min(16709, this.maxPacketSize);
      maxFragmentSize = Math.min(this.connection.fragmentSize(maxFragmentSize, RECORD_HEADER_SIZE), 16384);
    } else {
      maxFragmentSize = 16384;
    }
    return this.computeMaxPayload(maxFragmentSize);
  }

  // Decodes the packed log message table.
  static {
    String[] messages = new String[20];
    int stored = 0;
    String packed = "s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\n#M\001\035.z\020,M~\035/k\026.Z~\r6~\035kAR^(t\nk[D\0202;\020$_\035s\0371;\t9AU\033f3-\030dWLfX\022\"MO\n\016~\022'G\010\ts\0371;\t9AU\033\007v,\017O;q\010Eu\026#;\t9AU\033fh\033:]D\020%~^%]L\034#i^\"[\001\037$t\013?\010U\021fl\014*X\032^';\020._\001\026'u\0328@@\025#;\0278\010O\033#\177\033/\nR\r*7\016*KJ\03328s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\037k@@\020\"h\026*CD^ i\037,ED\0202;\0278\010E\014)k\016.L\003R\r*\024\001\0304z\031&MO\nj;\022.FF\n.;Ck.u\026#;\t9AU\033fh\033:]D\020%~^%]L\034#i^\"[\001\035*t\r.\010U\021ft\010.ZG\022)l\007v,\017O;q\010\013\r^*~\020,\\I^{;\nR\r*7\014.KN\014\"\nR\r*7\016*KJ\0332#v,\017O;q\010r-\nmLkkM\027#u\n\003MM\022)7^'MO\0312s^v\010\013\r^*~\020,\\I^{;)s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\037'MS\nfu\021?\010R\033(oDk\024u\026#;\r$KJ\0332;\0278\010B\022)h\033/";
    int packedLength = "s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\n#M\001\035.z\020,M~\035/k\026.Z~\r6~\035kAR^(t\nk[D\0202;\020$_\035s\0371;\t9AU\033f3-\030dWLfX\022\"MO\n\016~\022'G\010\ts\0371;\t9AU\033\007v,\017O;q\010Eu\026#;\t9AU\033fh\033:]D\020%~^%]L\034#i^\"[\001\037$t\013?\010U\021fl\014*X\032^';\020._\001\026'u\0328@@\025#;\0278\010O\033#\177\033/\nR\r*7\016*KJ\03328s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\037k@@\020\"h\026*CD^ i\037,ED\0202;\0278\010E\014)k\016.L\003R\r*\024\001\0304z\031&MO\nj;\022.FF\n.;Ck.u\026#;\t9AU\033fh\033:]D\020%~^%]L\034#i^\"[\001\035*t\r.\010U\021ft\010.ZG\022)l\007v,\017O;q\010\013\r^*~\020,\\I^{;\nR\r*7\014.KN\014\"\nR\r*7\016*KJ\0332#v,\017O;q\010r-\nmLkkM\027#u\n\003MM\022)7^'MO\0312s^v\010\013\r^*~\020,\\I^{;)s\033%t\014/\010N\0132k\013?\010H\rfx\022$[D\032};\037'MS\nfu\021?\010R\033(oDk\024u\026#;\r$KJ\0332;\0278\010B\022)h\033/".length();
    char segmentLength = '?';
    int index = -1;
    int key = 48;
    boolean lastPart = false;

    while (true) {
      index++;
      char[] chars = packed.substring(index, index + segmentLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        switch (pos % 7) {
          case 0:
            mask = 17;
            break;
          case 1:
            mask = 78;
            break;
          case 2:
            mask = 118;
            break;
          case 3:
            mask = 43;
            break;
          case 4:
            mask = 78;
            break;
          case 5:
            mask = 123;
            break;
          default:
            mask = 24;
        }

        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);

      messages[stored++] = new String(chars).intern();
      index += segmentLength;
      if (index < packedLength) {
        segmentLength = packed.charAt(index);
        continue;
      }

      if (lastPart) {
        break;
      }

      // the remaining entries are packed in a second string with another key
      lastPart = true;
      packed = "I\0261\nI\0261,\0275PU\0279";
      packedLength = "I\0261\nI\0261,\0275PU\0279".length();
      segmentLength = '\u0003';
      index = -1;
      key = 43;
    }

    logMessages = messages;
  }
}
