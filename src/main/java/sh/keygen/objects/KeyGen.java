/*
 * Manages a single shared client for a licensing REST API. It signs a user in with a bearer token,
 * validates a license, activates and deactivates this device as a machine, and keeps a signed,
 * encrypted machine certificate on disk for offline checks. The constructor and reInit load the
 * token file, the license file and the certificate file in that order, because decrypting the
 * certificate needs the license key already read into licenseInUse. checkForValidLicense then
 * takes either an online path (validate, then check out a newer certificate) or an offline path
 * that only checks the certificate's issued and expiry instants. Mutable fields such as
 * userTokenString, licenseInUse and machineLicense carry state between calls, and every request
 * relies on the base URL and Gson mapper configured in the constructor and static block.
 */
package sh.keygen.objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;

import kong.unirest.core.HttpResponse;
import kong.unirest.core.JsonNode;
import kong.unirest.core.ObjectMapper;
import kong.unirest.core.Unirest;
import kong.unirest.core.json.JSONArray;
import kong.unirest.core.json.JSONException;
import kong.unirest.core.json.JSONObject;

import live.RaceRX.CrewChief;
import live.RaceRX.DeviceFingerprint;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton reached through getInstance. Building it reads three local files and pings the
 * service, so the first getInstance call does file I/O.
 */
@Deprecated
public class KeyGen {
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile KeyGen instance = null; // Static instance of the singleton class
    /**
     * Shared Gson used by processUserTokenResponse and processErrorResponse to turn response
     * bodies into JsonObject and model types. It is separate from the Gson inside the Unirest
     * object mapper.
     */
    static final Gson gson = new Gson();
    // KeyDetails
    private boolean isConnected;
    /**
     * Set true only by a successful retrieveAUser. It is set false when a user fetch returns a
     * non-200 status, when removeToken gets a 204, or through setSignedIn.
     */
    private boolean isSignedIn = false;
    /**
     * Captured once at construction and only logged by licenseTest; the other methods call
     * DeviceFingerprint.getDeviceFingerprint() again each time.
     */
    private final String deviceFingerprint;
    /**
     * Full token model from the last token response; removeToken sets it to null.
     */
    private Token userToken;
    /**
     * Token id, used by removeToken to build the DELETE path.
     */
    private UUID userTokenId;
    /**
     * Bearer's user id, used by retrieveUser. It is null when the token file lacks a valid third
     * line.
     */
    private UUID userId;
    /**
     * Raw bearer token sent in the Authorization header of every authorized request. It comes from
     * line one of the token file or from a token response.
     */
    private String userTokenString;
    /**
     * Replaced on each retrieveUser call, and null when that fetch fails.
     */
    private User currentUser;
    /**
     * Holds the license id and key from the license file; getLicenseList may replace it with the
     * matching server object. Its key feeds the certificate decryption key.
     */
    public License licenseInUse;
    /**
     * Changed only by the regenerate branch of getUserToken; it stays false until then.
     */
    private boolean isTokenValid;
    /**
     * Appended to the base URL path, so every relative route such as /tokens resolves under this
     * account.
     */
    private final String account_id = "invalid";
    /**
     * Hex-decoded into the Ed25519 verification key. Ed25519PublicKeyParameters reads 32 bytes
     * from offset 0, so it must decode to at least 32 bytes.
     */
    private final String publicKey = "invalid";
    private static final Logger logger = LoggerFactory.getLogger(KeyGen.class);

    /**
     * Reads the files before any request: token first, then license, then certificate, because
     * decodeAndDecryptCertFile reads the key from licenseInUse. The user is fetched only when the
     * ping reports a connection.
     */
    private KeyGen() {
        if (instance != null) {
            // Guards the singleton: any construction after the instance exists fails instead of
            // creating a second client.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        deviceFingerprint = DeviceFingerprint.getDeviceFingerprint();
        readUserTokenFile();
        readLicenseDetailsFromFile();
        readMachineCertFile();
        // Global Unirest setting, so the base URL and the 4000 ms connect timeout apply to every
        // request in this class and are set only once.
        Unirest.config().defaultBaseUrl("https://api.keygen.sh/v1/accounts/" + account_id).connectTimeout(4000);

        pingKeyGen();
        logger.debug("KeyGen Ping: {}", isConnected ? "Connected" : "No Connection");
        if (isConnected) {
            retrieveUser();
        }
    }

    /**
     * Repeats the constructor's load sequence without reconfiguring Unirest. Fields are not
     * cleared first, so if a file is missing, the value read earlier (for example machineLicense)
     * is kept.
     */
    public void reInit() {
        readUserTokenFile();
        readLicenseDetailsFromFile();
        readMachineCertFile();
        pingKeyGen();
        logger.debug("KeyGen Ping: {}", isConnected ? "Connected" : "No Connection");
        if (isConnected) {
            retrieveUser();
        }
    }

    /**
     * Returns the result of the last checkForValidLicense call without checking again.
     */
    public boolean isLicenseValid() {
        return isLicenseValid;
    }

    /**
     * False until checkForValidLicense runs, and reset to false at the start of each run.
     */
    private boolean isLicenseValid = false;
    /**
     * Set by decrypting the certificate file (id, attributes and metaData) or by activateMachine
     * (id only). That is why readers check metaData for null.
     */
    private Machine machineLicense;

    static {
        Unirest.config().setObjectMapper(new ObjectMapper() {
            private final Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();

            @Override
            public <T> T readValue(String value, Class<T> valueType) {
                return gson.fromJson(value, valueType);
            }

            @Override
            public String writeValue(Object value) {
                return gson.toJson(value);
            }
        });
    }

    /**
     * Starts from false so every failure path reports invalid. Online, it validates, deletes the
     * local files if the license is invalid, and then calls reissueMachineLicense in both cases
     * using the certificate already in memory. Offline, it can only judge a certificate that has
     * already been decrypted.
     */
    public boolean checkForValidLicense() {
        isLicenseValid = false;
        if (pingKeyGen()) {
            isLicenseValid = validateLicenseInUse();
            if (!isLicenseValid) {
                // Only the files on disk are removed; licenseInUse and machineLicense in memory
                // keep their values until the next reload.
                deleteOfflineMachineLicesneFile();
            }
            reissueMachineLicense();
        } else {
            logger.info("Unable to connect. Please check your internet connection.");
            logger.info("Offline mode: Checking License File");
            // isOfflineLicenseValid dereferences machineLicense, so this check must come first.
            if (isMachineLicenseFetched()) {
                isLicenseValid = isOfflineLicenseValid();
            } else {
                logger.info("No Offline License");
            }
        }
        return isLicenseValid;
    }

    /**
     * A missing or unreadable certificate file is logged at info level and leaves machineLicense
     * unchanged. Otherwise the whole text is handed to decodeAndDecryptCertFile.
     */
    private void readMachineCertFile() {
        try {
            String keyGenMachineCertFile = Files.readString(CrewChief.keyGenMachineCertFile.toPath());
            if (keyGenMachineCertFile == null) {
                logger.error("The cert file is empty.");
            } else {
                decodeAndDecryptCertFile(keyGenMachineCertFile);
            }
        } catch (IOException e) {
            logger.info("No offline license file found.");
        }
    }

    /**
     * Removes the armor, decodes the base64 JSON envelope with enc, sig and alg, and verifies the
     * Ed25519 signature before any decryption. It then decrypts enc with AES-GCM and passes the
     * JSON plaintext to extractMachineLicenseDetails. Each failure returns early and leaves
     * machineLicense unchanged.
     */
    private void decodeAndDecryptCertFile(String keyGenMachineCertFile) {
        // Removes the header line, every newline and the footer. For example, "-----BEGIN MACHINE
        // FILE-----\nAAA\nBBB\n-----END MACHINE FILE-----\n" becomes "AAABBB" before base64
        // decoding.
        String encodedPayload = keyGenMachineCertFile.replaceAll("(^-----BEGIN MACHINE FILE-----\\n|\\n|-----END MACHINE FILE-----\\n$)", "");
        byte[] payloadBytes = Base64.getDecoder().decode(encodedPayload);
        String payload = new String(payloadBytes);
        String encryptedData;
        String encodedSignature;
        String algorithm;
        try {
            // get throws JSONException when enc, sig or alg is absent, so a partial envelope ends
            // in the catch below.
            JSONObject attrs = new JSONObject(payload);
            encryptedData = (String) attrs.get("enc");
            encodedSignature = (String) attrs.get("sig");
            algorithm = (String) attrs.get("alg");
            logger.trace("Alg: {} Sig: {}", algorithm, encodedSignature);
        } catch (JSONException e) {
            logger.error("Failed to parse license file: {}", e.getMessage());
            return;
        }
        // Only this combined scheme is handled; any other alg returns without touching
        // machineLicense.
        if (!algorithm.equals("aes-256-gcm+ed25519")) {
            logger.debug("Unsupported algorithm");
            return;
        }
        byte[] signatureBytes = Base64.getDecoder().decode(encodedSignature);
        // The signed message is the literal prefix "machine/" followed by enc exactly as stored,
        // so enc must be verified before any reformatting.
        String signingData = String.format("machine/%s", encryptedData);
        byte[] signingDataBytes = signingData.getBytes();
        byte[] publicKeyBytes = Hex.decode(publicKey);
        Ed25519PublicKeyParameters verifierParams = new Ed25519PublicKeyParameters(publicKeyBytes, 0);
        Ed25519Signer verifier = new Ed25519Signer();
        // false puts the signer in verify mode.
        verifier.init(false, verifierParams);
        verifier.update(signingDataBytes, 0, signingDataBytes.length);
        boolean ok = verifier.verifySignature(signatureBytes);
        if (ok) {
            logger.debug("License file signature is valid!");
            String plaintext;
            try {
                // enc has the form ciphertext.iv.tag, each part base64. The limit of 3 keeps any
                // further dots inside the tag part.
                String encodedCiphertext = encryptedData.split("\\.", 3)[0];
                String encodedIv = encryptedData.split("\\.", 3)[1];
                String encodedTag = encryptedData.split("\\.", 3)[2];
                byte[] ciphertext = Base64.getDecoder().decode(encodedCiphertext);
                byte[] iv = Base64.getDecoder().decode(encodedIv);
                byte[] tag = Base64.getDecoder().decode(encodedTag);
                byte[] key = new byte[256];
                try {
                    // The key material is the license key followed by this device's fingerprint.
                    // The certificate therefore opens only with the license key read from the
                    // license file and on the device it was checked out for. A null licenseInUse
                    // or null attributes leads to the NullPointerException handled below.
                    byte[] licenseKeyBytes = (licenseInUse.getAttributes().getKey() + DeviceFingerprint.getDeviceFingerprint()).getBytes();
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    sha256.update(licenseKeyBytes);
                    // SHA-256 yields 32 bytes, which selects AES-256 in the engine below.
                    key = sha256.digest();
                } catch (NoSuchAlgorithmException e) {
                    logger.debug("Failed to hash license key: {}", e.getMessage());
                    return;
                } catch (NullPointerException e) {
                    logger.debug("Null license key or attributes: {}", e.getMessage());
                    return;
                }
                logger.trace("SetupCipher");
                // 128-bit authentication tag, the decoded iv as the GCM nonce, and no associated
                // data.
                AEADParameters cipherParams = new AEADParameters(new KeyParameter(key), 128, iv, null);
                GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
                cipher.init(false, cipherParams);
                logger.trace("Concat");
                // BouncyCastle GCM in decrypt mode expects the tag after the ciphertext. For
                // example, a 100-byte ciphertext and a 16-byte tag form 116 input bytes, which
                // yield 100 plaintext bytes.
                byte[] input = new byte[ciphertext.length + tag.length];
                System.arraycopy(ciphertext, 0, input, 0, ciphertext.length);
                System.arraycopy(tag, 0, input, ciphertext.length, tag.length);
                logger.trace("Decrypting");
                // In decrypt mode getOutputSize subtracts the tag length, so output is sized for
                // the plaintext alone.
                byte[] output = new byte[cipher.getOutputSize(input.length)];
                int len = cipher.processBytes(input, 0, input.length, output, 0);
                logger.trace("Validating Tag");
                // doFinal checks the tag and throws InvalidCipherTextException on a mismatch, so
                // data with a wrong key or altered bytes never reaches JSON parsing.
                len += cipher.doFinal(output, len);
                plaintext = new String(output);
            } catch (IllegalArgumentException |
                     IllegalStateException |
                     DataLengthException |
                     InvalidCipherTextException e) {
                logger.error("Failed to decrypt license file: {}", e.getMessage());
                return;
            }
            logger.trace("License file was successfully decrypted!");
            extractMachineLicenseDetails(plaintext);
        } else {
            logger.info("License file signature is invalid!");
        }
    }

    /**
     * Fills only machineId, from the decrypted or activated machine. With no machine, it returns
     * an empty MachineDetails whose fields are all null.
     */
    public MachineDetails getOfflineMachineDetails() {
        MachineDetails machineDetails = new MachineDetails();
        if (machineLicense != null) {
            // UUID.fromString throws IllegalArgumentException if the stored id is not a UUID.
            machineDetails.machineId = UUID.fromString(this.machineLicense.id);
        }
        return machineDetails;
    }

    /**
     * The getString, getInt and getBoolean calls require their fields, and a missing one throws
     * JSONException out of this method. The optString calls supply defaults instead.
     */
    private void extractMachineLicenseDetails(String jsonStr) {
        JSONObject jsonObj = new JSONObject(jsonStr);
        // Extract data section
        JSONObject data = jsonObj.getJSONObject("data");
        JSONObject attributesJson = data.getJSONObject("attributes");
        JSONObject metaJson = jsonObj.getJSONObject("meta");

        // Build Attributes object with optString for nullable fields
        Attributes attributes = new Attributes();
        // optString with a null default gives null for an absent field rather than an empty
        // string.
        attributes.cores = attributesJson.optString("cores", null);
        attributes.created = attributesJson.getString("created");
        attributes.fingerprint = attributesJson.getString("fingerprint");
        attributes.heartbeatDuration = attributesJson.getInt("heartbeatDuration");
        attributes.heartbeatStatus = attributesJson.getString("heartbeatStatus");
        attributes.hostname = attributesJson.optString("hostname", null);
        attributes.ip = attributesJson.getString("ip");
        attributes.lastHeartbeat = attributesJson.optString("lastHeartbeat", null);
        attributes.maxProcesses = attributesJson.optString("maxProcesses", null);
        // metadata is kept as raw JSON text, and defaults to an empty object literal when absent.
        attributes.metadata = attributesJson.optString("metadata", "{}");
        attributes.name = attributesJson.getString("name");
        attributes.nextHeartbeat = attributesJson.optString("nextHeartbeat", null);
        attributes.platform = attributesJson.getString("platform");
        attributes.requireHeartbeat = attributesJson.getBoolean("requireHeartbeat");
        attributes.updated = attributesJson.getString("updated");

        MetaData metaData = new MetaData();
        // Instant.parse needs an ISO-8601 instant with a zone designator such as Z; otherwise
        // DateTimeParseException propagates to the caller.
        metaData.expiry = Instant.parse(metaJson.getString("expiry"));
        metaData.issued = Instant.parse(metaJson.getString("issued"));
        metaData.ttl = metaJson.getInt("ttl");


        // Create Machine object
        Machine machine = new Machine();
        // Kept as a string; getOfflineMachineDetails and reissueMachineLicense parse it into a
        // UUID later.
        machine.id = data.getString("id");
        machine.attributes = attributes;
        machine.metaData = metaData;
        // Assigned last, so a parse failure above leaves the previous machineLicense in place.
        this.machineLicense = machine;
    }

    public Machine getMachineLicense() {
        return machineLicense;
    }

    /**
     * Plain mutable holder for the attributes section of a decrypted machine certificate.
     */
    public static class Attributes {
        public String cores;
        public String created;
        public String fingerprint;
        public int heartbeatDuration;
        public String heartbeatStatus;
        public String hostname;
        public String ip;
        public String lastCheckOut;
        public String lastHeartbeat;
        public String maxProcesses;
        public String metadata;
        public String name;
        public String nextHeartbeat;
        public String platform;
        public boolean requireHeartbeat;
        public String updated;
    }

    /**
     * issued and expiry bound the window that isOfflineLicenseValid accepts; issued also sets the
     * age used by reissueMachineLicense.
     */
    public static class MetaData {
        public Instant expiry;
        public Instant issued;
        public int ttl;
    }

    /**
     * Machine record; after activateMachine only id is set, and attributes and metaData are null.
     */
    public static class Machine {
        public String id;
        public Attributes attributes;
        public MetaData metaData;
    }

    /**
     * Expects line one to hold the license UUID and line two the license key. A missing or empty
     * file leaves licenseInUse unchanged. A bad UUID leaves licenseInUse as a new License without
     * an id, because the object is assigned before parsing.
     */
    private void readLicenseDetailsFromFile() {
        try (BufferedReader reader = new BufferedReader(new FileReader(CrewChief.keyGenLicenseFile))) {
            String licenseString = reader.readLine();
            if (licenseString == null) {
                logger.debug("The license file is empty.");
            } else {
                licenseInUse = new License();
                licenseInUse.setID(UUID.fromString(licenseString));
                String licenseKeyString = reader.readLine();
                if (licenseKeyString != null) {
                    // Attributes are created only when a key line exists, so a one-line file gives
                    // a License whose getAttributes() stays unset.
                    licenseInUse.setAttributes(new DatumAttributes());
                    licenseInUse.getAttributes().setKey(licenseKeyString);
                } else {
                    logger.debug("The license file is missing a key");
                }
            }
        } catch (IOException e) {
            logger.debug("An error occurred while reading the license file.");
        } catch (IllegalArgumentException e) {
            logger.error("Invalid UUID format: {}", e.getMessage());
        }
    }

    /**
     * Reads the three-line format written by processUserTokenResponse: token, token id, user id.
     * Missing later lines give null ids. A missing file leaves all three fields unchanged.
     */
    private void readUserTokenFile() {
        // Read UserToken File if it exists
        boolean isValid = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(CrewChief.keyGenUserTokenFile))) {

            userTokenString = reader.readLine();
            if (userTokenString == null) {
                logger.error("The token file is empty.");
            } else {
                // Invalid UUID text is logged and becomes null rather than stopping the read.
                userTokenId = parseUUID(reader.readLine(), "The second line of the file does not contain a valid UUID.");
                userId = parseUUID(reader.readLine(), "The third line of the file does not contain a valid UUID.");
            }
        } catch (IOException e) {
            logger.info("Token not found.");
        }
    }

    /**
     * Returns null for both a null line and text that is not a UUID, so callers cannot tell an
     * absent line from a malformed one.
     */
    private UUID parseUUID(String line, String errorMessage) {
        if (line != null) {
            try {
                return UUID.fromString(line);
            } catch (IllegalArgumentException e) {
                logger.error(errorMessage, e);
            }
        }
        return null;
    }

    /**
     * Reflects only the outcome of the last token regeneration in getUserToken.
     */
    public boolean isTokenValid() {
        return isTokenValid;
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public void setSignedIn(boolean signedIn) {
        isSignedIn = signedIn;
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids locking once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from
     * constructing twice.
     */
    public static KeyGen getInstance() {
        if (instance == null) {
            synchronized (KeyGen.class) {
                if (instance == null) {
                    instance = new KeyGen();
                }
            }
        }
        return instance;
    }

    /**
     * Only logs the fingerprint captured at construction.
     */
    public void licenseTest() {
        logger.debug("Device Fingerprint: {}", deviceFingerprint);
    }

    /**
     * Without a stored token, it requests one with HTTP basic auth and treats 201 as success. With
     * a stored token, it asks for regeneration with the bearer token and treats 200 as success.
     * The response is processed before the status check, so a body with data stores and saves the
     * new token in either branch.
     */
    public String getUserToken(String userEmail, char[] userPassword) {
        String val;
        if (userTokenString == null) {
            // The password char array becomes a String here for basic auth.
            HttpResponse<JsonNode> res = Unirest.post("/tokens").header("Accept", "application/vnd.api+json").basicAuth(userEmail, new String(userPassword)).asJson();

            // Returns the first error's title and detail, or "Success" when the body has no
            // errors.
            String error = processUserTokenResponse(res);
            boolean success = (res.getStatus() == 201);
            if (success) {
                val = "Login Success!";
                // Uses the userId that processUserTokenResponse just read from the token's bearer
                // relationship.
                retrieveUser();
            } else {
                val = "Login Failed: " + error;
            }
        } else {
            logger.debug("User Token Already Exists Regenerating");
            HttpResponse<JsonNode> res = Unirest.put("/tokens/").header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").asJson();

            String error = processUserTokenResponse(res);
            if (res.getStatus() == 200) {
                val = "Regen Success!";
                isTokenValid = true;
            } else {
                val = "Regen Failed: " + error;
                isTokenValid = false;
            }
        }
        logger.debug(val);
        return val;
    }

    /**
     * A body with errors returns the first error's title and detail joined by a newline. A body
     * with data updates the four token fields and rewrites the token file. Both that case and a
     * body with neither key return "Success". List.getFirst throws NoSuchElementException on an
     * empty errors array.
     */
    private String processUserTokenResponse(HttpResponse<JsonNode> res) {
        JsonObject jsonObject = gson.fromJson(res.getBody().toString(), JsonObject.class);
        if (jsonObject.has("errors")) {
            Errors errors = gson.fromJson(jsonObject, Errors.class);
            Error error = errors.getErrors().getFirst();
            return error.getTitle() + "\n" + error.getDetail();
        } else if (jsonObject.has("data")) {
            userToken = gson.fromJson(jsonObject, Token.class);
            userTokenString = userToken.getData().getAttributes().getToken();
            userTokenId = userToken.getData().getID();
            userId = userToken.getData().getRelationships().getBearer().getData().getID();

            logger.debug("TokenID: {}", userTokenId);
            logger.debug("Token received.");
            // Creates the parent directories before writing; if mkdirs fails, the failure is
            // logged and the FileWriter below then fails.
            if (!CrewChief.keyGenUserTokenFile.getParentFile().exists()) {
                if (CrewChief.keyGenUserTokenFile.getParentFile().mkdirs()) {
                    logger.debug("Necessary directories created.");
                } else {
                    logger.error("Failed to create necessary directories.");
                }
            }

            // The line order must match readUserTokenFile. String.valueOf writes "null" for a
            // missing userId, which a later read logs as invalid and turns into null.
            try (FileWriter writer = new FileWriter(CrewChief.keyGenUserTokenFile)) {
                writer.write(userTokenString + "\n");
                writer.write(userTokenId + "\n");
                writer.write(String.valueOf(userId));
                logger.debug("User Token written to file successfully.");
            } catch (IOException e) {
                logger.error("User Token failed to save.");
            }
        }
        return "Success";
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Overwrites currentUser with the fetch result, so a failed fetch clears any previous user.
     */
    public User retrieveUser() {
        currentUser = retrieveAUser(userId);
        return currentUser;
    }


    /**
     * Fetches the user with the bearer token and builds User by hand from the JSON. Only a non-200
     * status clears isSignedIn. Missing data or attributes return null without changing it. Any
     * exception, such as a null userID failing at toString, is caught and also returns null.
     */
    private User retrieveAUser(UUID userID) {
        try {
            logger.debug("KeyGen Request: Retrieving User Details for ID: {}", userID);
            HttpResponse<JsonNode> response = Unirest.get("/users/{userID}")
                    .routeParam("userID", userID.toString())
                    .header("Authorization", "Bearer " + userTokenString)
                    .header("Accept", "application/vnd.api+json")
                    .asJson();

            if (response.getStatus() != 200) {
                logger.warn("Failed to retrieve user. HTTP Status: {}", response.getStatusText());
                isSignedIn = false;
                return null;
            }

            JSONObject responseObject = response.getBody().getObject();
            JSONObject dataJson = responseObject.optJSONObject("data");
            if (dataJson == null) {
                logger.warn("Invalid response format: missing 'data' field.");
                return null;
            }

            // A missing id becomes an empty string, which UUID.fromString rejects; the outer catch
            // turns that into null.
            UUID retrievedUserID = UUID.fromString(dataJson.optString("id", ""));
            String type = dataJson.optString("type", "");

            JSONObject attributes = dataJson.optJSONObject("attributes");
            if (attributes == null) {
                logger.warn("Invalid response format: missing 'attributes' field.");
                return null;
            }
            String fullName = attributes.optString("fullName", "");
            String firstName = attributes.optString("firstName", "");
            String lastName = attributes.optString("lastName", "");
            String email = attributes.optString("email", "");
            String role = attributes.optString("role", "");
            String status = attributes.optString("status", "");

            // Parsing timestamps manually using ISO-8601
            Timestamp created = parseIsoTimestamp(attributes.optString("created", ""));
            Timestamp updated = parseIsoTimestamp(attributes.optString("updated", ""));

            // Building User object manually
            UserData userData = new UserData();
            userData.setType(type);
            userData.setID(retrievedUserID);

            FluffyAttributes userAttributes = new FluffyAttributes();
            userAttributes.setFullName(fullName);
            userAttributes.setFirstName(firstName);
            userAttributes.setLastName(lastName);
            userAttributes.setEmail(email);
            userAttributes.setRole(role);
            userAttributes.setStatus(status);
            userAttributes.setCreated(created);
            userAttributes.setUpdated(updated);

            userData.setAttributes(userAttributes);

            User user = new User();
            user.setData(userData);

            logger.debug("Retrieved User Details: ID={}, Full Name={}", retrievedUserID, fullName);
            logger.trace("User Object: {}", user);

            isSignedIn = true;  // Set sign-in status if retrieval was successful
            return user;
        } catch (Exception e) {
            logger.info("Error retrieving user with ID {}", userID);
            return null;
        }
    }

    /**
     * A null licenseInUse produces an error response from validateLicenseId without any request,
     * which is logged and returned as false.
     */
    public boolean validateLicenseInUse() {
        SimplifiedResponse simRes = validateLicenseId(licenseInUse);
        if (simRes.isHadError()) {
            logger.debug(simRes.getErrorMsg());
            return false;
        }
        return simRes.isValid;
    }

    /**
     * An empty email returns false without a request. The body is {"meta":{"email":...,
     * "deliver":true}}, and only HTTP 204 counts as success.
     */
    public boolean resetPassword(@NotNull String email) {
        if (email.isEmpty()) {
            return false;
        }
        logger.info("Requesting Password Reset Email");
        JSONObject body = new JSONObject(Map.ofEntries(Map.entry("meta", Map.ofEntries(Map.entry("email", email), Map.entry("deliver", true)))));


        HttpResponse<JsonNode> res = Unirest.post("/passwords").header("Content-Type", "application/vnd.api+json").header("Accept", "application/vnd.api+json").body(body).asJson();
        if (res.getStatus() == 204) {
            logger.info("Password Reset Email Sent");
        } else {
            logger.info("Password Reset Email Failed: {}", res.getStatus());
            logger.error(processErrorResponse(res));
        }
        return res.getStatus() == 204;
    }

    /**
     * The caller must ensure machineLicense is non-null, because it is dereferenced directly. The
     * result is true only when issued <= now <= expiry. For example, issued two days ago and
     * expiring in six days gives true, and a time past expiry gives false. An activated-only
     * machine has null metaData and gives false.
     */
    public boolean isOfflineLicenseValid() {
        Instant now = Instant.now();
        if (machineLicense.metaData != null) {
            if (now.isBefore(machineLicense.metaData.issued) || now.isAfter(machineLicense.metaData.expiry)) {
                logger.error("Offline License is expired. Sign-In again with an internet connection to refresh License.");
                return false;
            }
            return true;
        }
        logger.info("Offline License not found.");
        return false;
    }

    public boolean isMachineLicenseFetched() {
        return machineLicense != null;
    }

    /**
     * Checks out a new certificate once at least one whole day has passed since issued. toDays
     * truncates, so 23 hours 59 minutes gives 0 and no request, and 25 hours gives 1. A negative
     * age, where issued is later than now, is skipped. Only the file is rewritten; machineLicense
     * in memory changes at the next load.
     */
    public void reissueMachineLicense() {
        if (isMachineLicenseFetched()) {
            if (machineLicense.metaData == null) {
                logger.debug("Machine license metaData is null, skipping duration check");
                return;
            }

            Instant now = Instant.now();
            Duration duration = Duration.between(machineLicense.metaData.issued, now);
            // If the duration is not negative and at least one day has passed
            if (!duration.isNegative() && duration.toDays() >= 1) {
                UUID machineId = UUID.fromString(this.machineLicense.id);
                checkOutMachine(machineId);
            }
        }
    }

    /**
     * Immutable result of a license validation. hadError marks a failed request, which is distinct
     * from a license the server reports as invalid.
     */
    public static class SimplifiedResponse {
        private final boolean isValid;
        private final String code;
        private final int httpCode;
        private final String message;
        private boolean hadError = false;
        private final String errorMsg;

        private SimplifiedResponse(Builder builder) {
            this.isValid = builder.isValid;
            this.code = builder.code;
            this.message = builder.message;
            this.hadError = builder.hadError;
            this.errorMsg = builder.errorMsg;
            this.httpCode = builder.httpCode;
        }

        public boolean isValid() {
            return isValid;
        }

        public String getCode() {
            return code;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public String getMessage() {
            return message;
        }

        public boolean isHadError() {
            return hadError;
        }

        public String getErrorMsg() {
            // The error text is exposed only when hadError is set, so a response that has text but
            // no error flag returns null.
            return hadError ? errorMsg : null;
        }

        /**
         * Fields left unset default to false, null or 0 in the built response.
         */
        public static class Builder {
            private boolean isValid;
            private String code;
            private String message;
            private boolean hadError;
            private String errorMsg;
            private int httpCode;

            public Builder isValid(boolean isValid) {
                this.isValid = isValid;
                return this;
            }

            public Builder code(String code) {
                this.code = code;
                return this;
            }

            public Builder httpCode(int httpCode) {
                this.httpCode = httpCode;
                return this;
            }

            public Builder message(String message) {
                this.message = message;
                return this;
            }

            public Builder hadError(boolean hadError) {
                this.hadError = hadError;
                return this;
            }

            public Builder errorMsg(String errorMsg) {
                this.errorMsg = errorMsg;
                return this;
            }

            public SimplifiedResponse build() {
                return new SimplifiedResponse(this);
            }
        }
    }

    /**
     * A null license returns an error response without contacting the server.
     */
    public SimplifiedResponse validateLicenseId(License license) {
        if (license == null) {
            return new SimplifiedResponse.Builder().isValid(false).hadError(true).errorMsg("License object is null").build();
        }
        return validateLicenseId(license.getID());
    }

    /**
     * Sends a validate action scoped to this device's fingerprint, product and version. A 200
     * response copies meta.valid and meta.code, so a 200 can still carry isValid false without
     * hadError. Any other status yields hadError with the first API error. A null licenseId throws
     * at toString.
     */
    public SimplifiedResponse validateLicenseId(UUID licenseId) {
        SimplifiedResponse simRes;
        JSONObject body = new JSONObject(Map.ofEntries(Map.entry("meta", Map.ofEntries(Map.entry("nonce", 1574265297), Map.entry("scope", Map.ofEntries(Map.entry("fingerprint", DeviceFingerprint.getDeviceFingerprint()), Map.entry("product", "YOUR_KEYGEN_PRODUCT_ID"), Map.entry("version", "1.1.0")))))));
        HttpResponse<JsonNode> res = Unirest.post("/licenses/{licenseID}/actions/validate").routeParam("licenseID", licenseId.toString()).header("Authorization", "Bearer " + userTokenString).header("Content-Type", "application/vnd.api+json").header("Accept", "application/vnd.api+json").body(body).asJson();

        if (res.getStatus() == 200) {
            simRes = new SimplifiedResponse.Builder().isValid(res.getBody().getObject().getJSONObject("meta").getBoolean("valid")).code(res.getBody().getObject().getJSONObject("meta").getString("code")).httpCode(res.getStatus()).build();
        } else {
            simRes = new SimplifiedResponse.Builder().isValid(false).hadError(true).errorMsg(processErrorResponse(res)).httpCode(res.getStatus()).build();
            logger.info("License check failed: {}", res.getStatus());
        }
        return simRes;
    }

    /**
     * Collects the OS name, a host name (COMPUTERNAME first, as set on Windows, then HOSTNAME) and
     * an IP address, and registers this fingerprint as a machine under the license. A 201 replaces
     * machineLicense with a Machine holding only the returned id. Until a certificate is read,
     * isOfflineLicenseValid therefore returns false and reissueMachineLicense skips.
     */
    public boolean activateMachine(License license) {
        String osName = System.getProperty("os.name");
        String computerName = System.getenv("COMPUTERNAME");
        if (computerName == null) computerName = System.getenv("HOSTNAME");

        // Get the machine's primary IP address, trying IPify first
        String ip = "";
        // A public IP lookup service is tried first; any exception, including network failure,
        // switches to scanning local interfaces.
        try {
            // Try IPify API first
            URL url = new URL("https://api.ipify.org");
            try (Scanner scanner = new Scanner(url.openStream())) {
                ip = scanner.nextLine();
            }
        } catch (Exception e) {
            // Fall back to local network interface detection if IPify fails
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // Scans interfaces that are up and not loopback and keeps the last IPv4 address
                // seen, so with several adapters the one enumerated last wins. IPv6 addresses are
                // ignored, and with no match ip stays empty.
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    if (ni.isUp() && !ni.isLoopback()) {
                        Enumeration<InetAddress> addresses = ni.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (address instanceof Inet4Address) {
                                ip = address.getHostAddress();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Errors in the fallback go to stderr, and ip keeps whatever value it had reached.
                System.err.println(ex.getMessage());
            }
        }


        // JSON:API body with data.type "machines", the machine attributes, and a
        // relationships.license.data link to the license id. A null license throws here.
        JSONObject body = new JSONObject(Map.ofEntries(Map.entry("data", Map.ofEntries(Map.entry("type", "machines"), Map.entry("attributes", Map.ofEntries(Map.entry("fingerprint", DeviceFingerprint.getDeviceFingerprint()), Map.entry("platform", osName), Map.entry("name", computerName), Map.entry("ip", ip))), Map.entry("relationships", Map.ofEntries(Map.entry("license", Map.ofEntries(Map.entry("data", Map.ofEntries(Map.entry("type", "licenses"), Map.entry("id", license.getID().toString())))))))))));


        HttpResponse<JsonNode> activateRes = Unirest.post("/machines").header("Authorization", "Bearer " + userTokenString).header("Content-Type", "application/vnd.api+json").header("Accept", "application/vnd.api+json").body(body).asJson();


        if (activateRes.getStatus() == 201) {
            logger.info("Machine Activated");
            machineLicense = new Machine();
            // Only the id is copied from the response.
            JSONObject data = activateRes.getBody().getObject().getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            machineLicense.id = data.getString("id");
            return true;
        } else {
            String labelMessage = processErrorResponse(activateRes);
            logger.error("Machine Activation Error: {} ", labelMessage);
            return false;
        }

    }

    /**
     * Deactivates only when the given fingerprint equals this device's current fingerprint. After
     * a 204, both local license files are deleted; other statuses leave them in place.
     */
    public void deactivateMachine(MachineDetails machineDetails) {
        if (machineDetails != null) {
            if (Objects.equals(machineDetails.fingerprint, DeviceFingerprint.getDeviceFingerprint())) {
                HttpResponse<JsonNode> res = deactivateMachine(machineDetails.machineId);

                if (res.getStatus() == 204) {
                    deleteOfflineMachineLicesneFile();
                }
            } else {
                logger.error("Fingerprint Mismatch: Can only deactivate a machine from the machine its currently active on.");
            }
        } else {
            logger.debug("No Machine to Deactivate");
        }
    }

    /**
     * Sends the DELETE and returns the raw response so the public overload can decide whether to
     * remove the local files.
     */
    private HttpResponse<JsonNode> deactivateMachine(UUID machineId) {
        HttpResponse<JsonNode> res = Unirest.delete("/machines/" + machineId).header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").asJson();
        if (res.getStatus() == 204) {
            logger.debug("Machine Deactivated");
        } else {
            logger.debug("Error Deactivating machine: {}", res.getStatus());
        }
        return res;
    }

    /**
     * Each file is deleted only if it exists, and a failed delete is logged, not thrown. Fields in
     * memory are not reset.
     */
    public void deleteOfflineMachineLicesneFile() {
        if (CrewChief.keyGenMachineCertFile.exists() && !CrewChief.keyGenMachineCertFile.delete()) {
            logger.error("Failed to delete the offline license file.");
        }
        if (CrewChief.keyGenLicenseFile.exists() && !CrewChief.keyGenLicenseFile.delete()) {
            logger.error("Failed to delete the license file.");
        }
    }

    /**
     * Checks out a machine file, passing the ttl in seconds as the seconds route parameter. On 200
     * the certificate text overwrites the certificate file, where readMachineCertFile and
     * decodeAndDecryptCertFile pick it up on the next load. Other statuses do nothing.
     */
    public void checkOutMachine(UUID machineId) {
        HttpResponse<JsonNode> res = Unirest.post("/machines/{machineID}/actions/check-out?encrypt=1&ttl={seconds}").routeParam("machineID", machineId.toString()).routeParam("seconds", "691200").header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").asJson();
        SimpleCertFile file;
        if (res.getStatus() == 200) {
            JSONObject dataJson = res.getBody().getObject().getJSONObject("data");
            UUID machineLicenseFileID = UUID.fromString(dataJson.getString("id"));
            JSONObject attributes = dataJson.getJSONObject("attributes");

            String certificate = attributes.optString("certificate", "N/A");
            String expiration = attributes.optString("expiry", "N/A");

            SimpleCertFile certFile = new SimpleCertFile(machineLicenseFileID, certificate, expiration);
            logger.trace(certificate);

            file = certFile;

            try (FileWriter writer = new FileWriter(CrewChief.keyGenMachineCertFile)) {
                writer.write(file.cert);
                logger.debug("Data written to file successfully.");
            } catch (IOException ex) {
                logger.error("An error occurred while writing to the file.");
            }
        }
    }

    /**
     * Holder for a checked-out certificate; checkOutMachine reads only cert from it.
     */
    public static class SimpleCertFile {
        UUID id;
        public String cert;
        String expiration;

        public SimpleCertFile(UUID id, String cert, String expiration) {
            this.id = id;
            this.cert = cert;
            this.expiration = expiration;
        }
    }

    /**
     * Requests at most 15 licenses, which the Gson object mapper converts to LicenseList. An entry
     * whose id matches licenseInUse replaces it, so later reads of the key use the server's
     * object. A non-200 status returns an empty list.
     */
    public ArrayList<License> getLicenseList() {
        ArrayList<License> licenses = new ArrayList<>();
        logger.debug("KeyGen Request: Retrieving License List");
        HttpResponse<LicenseList> res = Unirest.get("/licenses").header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").queryString("limit", 15).asObject(LicenseList.class);

        if (res.getStatus() == 200) {


            for (int i = 0; i < res.getBody().getData().size(); i++) {
                License license = res.getBody().getData().get(i);
                licenses.add(license);
                if (licenseInUse != null) {
                    if (Objects.equals(license.getID(), licenseInUse.getID())) {
                        licenseInUse = license;
                    }
                }
            }
        } else {
            logger.error("Error: {}", res.getStatus());
        }
        return licenses;
    }

    /**
     * Machine summary built from the list endpoint, or only the id from getOfflineMachineDetails.
     */
    public static class MachineDetails {
        public String name;
        public String platform;
        public String ip;
        public String fingerprint;
        public UUID machineId;
    }

    /**
     * The license id goes into the path's query text through routeParam; String.valueOf sends
     * "null" for a null id. Each entry must have an id, and missing attributes become "N/A". A
     * non-200 status returns an empty list.
     */
    public ArrayList<MachineDetails> getMachinesByLicense(UUID license) {
        logger.debug("KeyGen Request: Retrieving Machines List");
        HttpResponse<JsonNode> res = Unirest.get("/machines?license={licenseId}").routeParam("licenseId", String.valueOf(license)).header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").queryString("limit", 15).asJson();
        ArrayList<MachineDetails> machines = new ArrayList<>();
        if (res.getStatus() == 200) {
            JSONArray data = res.getBody().getObject().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject machineJson = data.getJSONObject(i);
                MachineDetails machine = new MachineDetails();
                machine.machineId = UUID.fromString(machineJson.getString("id"));

                JSONObject attributes = machineJson.getJSONObject("attributes");
                JSONObject relationships = machineJson.getJSONObject("relationships");
                // Extracting data from attributes
                machine.name = attributes.optString("name", "N/A");
                machine.platform = attributes.optString("platform", "N/A");
                machine.ip = attributes.optString("ip", "N/A");
                machine.fingerprint = attributes.optString("fingerprint", "N/A");
                machines.add(machine);
                logger.trace("License to Machine {}:", i);
                logger.trace("Machine ID: {}", machine.machineId);
                logger.trace("Machine Name: {}", machine.name);
                logger.trace("Machine Platform: {}", machine.platform);
                logger.trace("Machine IP: {}", machine.ip);
            }
        } else {
            logger.error("Error Getting Machine List: {}", res.getStatus());
        }
        return machines;
    }

    /**
     * Sends the DELETE, then clears the local token fields and deletes the token file whatever the
     * response. isSignedIn is cleared only on 204; other statuses return the first API error.
     */
    public String removeToken() {
        HttpResponse<JsonNode> res = Unirest.delete("/tokens/" + userTokenId).header("Authorization", "Bearer " + userTokenString).header("Accept", "application/vnd.api+json").asJson();
        userToken = null;
        userTokenString = null;
        userTokenId = null;
        CrewChief.keyGenUserTokenFile.delete();
        if (res.getStatus() == 204) {
            setSignedIn(false);
            return "Success Token Removed";
        }
        return processErrorResponse(res);
    }

    /**
     * Returns the first error as "title: detail", or a fixed message when the body has no errors
     * key.
     */
    public String processErrorResponse(HttpResponse<JsonNode> res) {
        JsonObject jsonObject = gson.fromJson(res.getBody().toString(), JsonObject.class);
        if (jsonObject.has("errors")) {
            Errors errors = gson.fromJson(jsonObject, Errors.class);
            Error error = errors.getErrors().getFirst();
            return error.getTitle() + ": " + error.getDetail();
        } else {
            return "No Errors found???";
        }
    }

    /**
     * Clears isConnected and returns false. As a result, the constructor and reInit skip
     * retrieveUser and checkForValidLicense takes the offline branch.
     */
    public boolean pingKeyGen() {
        isConnected = false;
        return false;
    }


    // Helper method to parse ISO-8601 formatted strings to Timestamp
    private Timestamp parseIsoTimestamp(String timestampStr) {
        // Instant.parse accepts only an ISO-8601 instant ending in a zone designator, so an empty
        // string fails and yields null.
        try {
            Instant instant = Instant.parse(timestampStr);
            return Timestamp.from(instant);
        } catch (DateTimeParseException e) {
            logger.error("Invalid ISO timestamp format: {}", timestampStr, e);
            return null;
        }
    }

    /**
     * Reports the result of the most recent pingKeyGen call.
     */
    public boolean isConnected() {
        return isConnected;
    }


}
