/*
 * STAND-IN for AWS Key Management Service (KMS), which cannot be had here. A small in-memory server
 * speaking the KMS JSON protocol (X-Amz-Target TrentService.*, application/x-amz-json-1.1) over
 * plain HTTP, for runs and tests of the project's KMS encryptors: GenerateDataKey, Encrypt and
 * Decrypt, the calls the AWS Encryption SDK sends. Each key id or alias names one AES-256 master
 * key, made on first use; ciphertext blobs are the key's ARN and AES-GCM over the plaintext, with
 * the encryption context as associated data. The region of the ARNs is taken from the Host the
 * request was sent to (kms.REGION.amazonaws.com), so clients may reach the stand-in either
 * directly or through it as their HTTP proxy.
 *
 * Start: java standin.kms.KmsStandIn PORT
 */
package standin.kms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KmsStandIn {
    private static final String ACCOUNT = "111122223333";
    private final SecureRandom random = new SecureRandom();
    /** key id or alias (as given) -> key ARN; key ARN -> AES key */
    private final Map<String, String> arns = new ConcurrentHashMap<>();
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: KmsStandIn PORT");
            System.exit(1);
        }
        int port = new KmsStandIn().start(Integer.parseInt(args[0]));
        System.out.println("KMS stand-in listening on port " + port);
    }

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String region = host.startsWith("kms.") ? host.split("\\.")[1] : "us-east-1";
            switch (target.substring(target.indexOf('.') + 1)) {
                case "GenerateDataKey": {
                    int size = in.has("NumberOfBytes") ? in.getInt("NumberOfBytes") : "AES_128".equals(in.optString("KeySpec")) ? 16 : 32;
                    byte[] plaintext = new byte[size];
                    random.nextBytes(plaintext);
                    String arn = arn(in.getString("KeyId"), region);
                    out = new JSONObject().put("KeyId", arn).put("Plaintext", b64(plaintext))
                            .put("CiphertextBlob", b64(seal(arn, plaintext, context(in))));
                    break;
                }
                case "Encrypt": {
                    String arn = arn(in.getString("KeyId"), region);
                    byte[] plaintext = Base64.getDecoder().decode(in.getString("Plaintext"));
                    out = new JSONObject().put("KeyId", arn).put("CiphertextBlob", b64(seal(arn, plaintext, context(in))));
                    break;
                }
                case "Decrypt": {
                    DataInputStream blob = new DataInputStream(new java.io.ByteArrayInputStream(
                            Base64.getDecoder().decode(in.getString("CiphertextBlob"))));
                    String arn = blob.readUTF();
                    byte[] iv = new byte[12];
                    blob.readFully(iv);
                    byte[] sealed = blob.readAllBytes();
                    if (in.has("KeyId") && !arn.equals(arn(in.getString("KeyId"), region))) {
                        throw new IllegalArgumentException("IncorrectKeyException");
                    }
                    byte[] plaintext = cipher(Cipher.DECRYPT_MODE, arn, iv, context(in)).doFinal(sealed);
                    out = new JSONObject().put("KeyId", arn).put("Plaintext", b64(plaintext));
                    break;
                }
                default:
                    throw new UnsupportedOperationException("UnknownOperationException");
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            status = 400;
            String type = e instanceof GeneralSecurityException || e instanceof IOException ? "InvalidCiphertextException" : e.getMessage();
            out = new JSONObject().put("__type", type).put("message", String.valueOf(e));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The ARN of the key a key id, key ARN or alias names; a new key when first named. */
    private String arn(String keyId, String region) {
        String arn = keyId.startsWith("arn:") && keyId.contains(":key/") ? keyId
                : arns.computeIfAbsent(keyId, id -> "arn:aws:kms:" + region + ":" + ACCOUNT + ":key/" + UUID.randomUUID());
        keys.computeIfAbsent(arn, a -> {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return key;
        });
        return arn;
    }

    private static byte[] context(JSONObject in) {
        JSONObject context = in.optJSONObject("EncryptionContext");
        return new JSONObject(new TreeMap<>(context == null ? Map.of() : context.toMap())).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] seal(String arn, byte[] plaintext, byte[] context) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream blob = new DataOutputStream(bytes);
        blob.writeUTF(arn);
        blob.write(iv);
        blob.write(cipher(Cipher.ENCRYPT_MODE, arn, iv, context).doFinal(plaintext));
        return bytes.toByteArray();
    }

    private Cipher cipher(int mode, String arn, byte[] iv, byte[] context) throws GeneralSecurityException {
        byte[] key = keys.get(arn);
        if (key == null) {
            throw new GeneralSecurityException("unknown key " + arn);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context);
        return cipher;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
