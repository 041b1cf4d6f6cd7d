/*
 * Replacement for the service's REST server, which can't be had here (see ApiServer): its rules and
 * its state, in memory. Every answer comes from the accounts below; none is fixed. The rules:
 * - Receipt: the billing purchase's originalJson, JSON with productId PRODUCT_ID and a non-blank
 *   signature, else 1602 (the signature itself can't be checked here). purchaseState other than 0
 *   is not paid: paymentState 0, no account, accessToken "".
 * - One account per purchase (purchaseToken, else orderId, else the whole JSON). Its receipt ends at
 *   purchaseTime + subscriptionDays unless autoRenewing is true (no purchaseTime: bought at its first
 *   validation); each validation re-reads both. Ended (or expireReceipt): validation 1601, tokens 1003.
 * - At most deviceLimit unreleased devices per purchase, else 1302. The same device validating
 *   again gets a new token and its old one is dropped (1000). A released device gets 1002 and may
 *   validate again, counted anew.
 * - Token checks in this order: unknown 1000, device released 1002, receipt ended 1003, token older
 *   than tokenSeconds 1001.
 * - Mail: verify and update send a 4-digit code valid mailCodeSeconds; register with it sets the
 *   address (and after verify the report flag). Address registered to another account: 1200 on
 *   verify/update, 1201 if taken between sending and registering. Out of time 1204 (checked
 *   first), no code sent or a wrong one 1203.
 * - Camera name, trimmed: empty, over 20 characters, or holding a symbol/emoji (Unicode "other
 *   symbol" or surrogate, as the app's input filter) or a control character 1301; another
 *   account's name 1300.
 * - PIN: 6 digits, unique among valid PINs, valid pinSeconds; asked again while valid, the same PIN
 *   with the milliseconds left (expiredAt); then a new one.
 */
package stub.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Service {
    static final String PRODUCT_ID = "jp.co.telvezo.aicamera.mobile.inapp.standard";
    private static final Pattern MAIL = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
    /** detectedAt as the app writes it: ...ss.SSS and +09:00 (Android) or +0900 (the JDK under Robolectric). */
    private static final DateTimeFormatter DETECTED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

    /** A refusal: HTTP status, errorCode (0: none in the body) and a message. */
    public static final class Refused extends RuntimeException {
        public final int status;
        public final int errorCode;

        Refused(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }

        static Refused code(int errorCode, String message) {
            // Token errors are 403, not 401: the JDK's HttpURLConnection (Fuel's, under Robolectric)
            // turns a 401 to a POST with a body into an exception instead of an answer.
            int status = errorCode <= 1003 ? 403
                    : errorCode == 1200 || errorCode == 1201 || errorCode == 1300 ? 409 : 400;
            return new Refused(status, errorCode, message);
        }

        JsonObject body() {
            JsonObject body = new JsonObject();
            if (errorCode > 0) body.addProperty("errorCode", errorCode);
            body.addProperty("message", getMessage());
            return body;
        }
    }

    /** One person a camera reported; gender 0 male, 1 female. */
    public static final class Report {
        public final int accountId;
        public final String cameraName;
        public final int gender;
        public final double age;
        public final String detectedAt;

        Report(Account account, int gender, double age, String detectedAt) {
            accountId = account.id;
            cameraName = account.cameraName;
            this.gender = gender;
            this.age = age;
            this.detectedAt = detectedAt;
        }

        @Override
        public String toString() {
            return "account " + accountId + (cameraName == null ? " (no camera name)" : " camera \"" + cameraName + "\"")
                    + ": " + (gender == 0 ? "male" : "female")
                    + ", age " + age + ", detected " + detectedAt;
        }
    }

    /** An account: one purchase, its devices and what its owner registered. */
    public static final class Account {
        final int id;
        final Map<String, Device> devices = new LinkedHashMap<>();
        long purchaseTime;
        boolean autoRenewing;
        boolean receiptEnded;
        boolean reportSendFlag;
        boolean tutorialFinished;
        int agreedTermsVersion;
        String mailAddress;
        String cameraName;
        String pendingMail;       // address a code was sent to, set when the code is registered
        Boolean pendingReportFlag;
        String mailCode;
        long mailCodeExpiresAt;
        String pin;
        long pinExpiresAt;

        Account(int id) {
            this.id = id;
        }

        public String mailAddress() { return mailAddress; }
        public String cameraName() { return cameraName; }
        public boolean reportSendFlag() { return reportSendFlag; }
        public boolean tutorialFinished() { return tutorialFinished; }
        public int agreedTermsVersion() { return agreedTermsVersion; }
        public String pin() { return pin; }

        boolean receiptEnded(long now, int subscriptionDays) {
            return receiptEnded || !autoRenewing && now >= purchaseTime + subscriptionDays * 86_400_000L;
        }
    }

    /** A device holding a token for an account. */
    static final class Device {
        final Account account;
        final String id;
        final String token = UUID.randomUUID().toString().replace("-", "");
        long tokenExpiresAt;
        boolean released;

        Device(Account account, String id, long tokenExpiresAt) {
            this.account = account;
            this.id = id;
            this.tokenExpiresAt = tokenExpiresAt;
        }
    }

    final ApiServer.Settings settings;
    private final Map<String, Account> accounts = new LinkedHashMap<>();  // by purchase
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();        // by lower-case address
    private final List<Report> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    Service(ApiServer.Settings settings) {
        this.settings = settings;
    }

    synchronized JsonObject validate(String originalJson, String signature, String deviceId) {
        JsonObject receipt;
        try {
            receipt = JsonParser.parseString(originalJson).getAsJsonObject();
        } catch (RuntimeException e) {
            throw Refused.code(1602, "purchaseData is not a purchase");
        }
        if (!receipt.has("productId") || !PRODUCT_ID.equals(receipt.get("productId").getAsString())) {
            throw Refused.code(1602, "not the app's product");
        }
        if (signature.trim().isEmpty()) throw Refused.code(1602, "no signature");
        JsonObject answer = new JsonObject();
        if (receipt.has("purchaseState") && receipt.get("purchaseState").getAsInt() != 0) {
            answer.addProperty("paymentState", 0);
            answer.addProperty("accessToken", "");
            answer.add("mailAddress", JsonNull.INSTANCE);
            return answer;
        }
        long now = System.currentTimeMillis();
        String key = receipt.has("purchaseToken") ? "token " + receipt.get("purchaseToken").getAsString()
                : receipt.has("orderId") ? "order " + receipt.get("orderId").getAsString() : originalJson;
        Account account = accounts.get(key);
        boolean isNew = account == null;
        if (isNew) account = new Account(accounts.size() + 1);
        account.purchaseTime = receipt.has("purchaseTime") ? receipt.get("purchaseTime").getAsLong()
                : isNew ? now : account.purchaseTime;
        account.autoRenewing = receipt.has("autoRenewing") && receipt.get("autoRenewing").getAsBoolean();
        if (account.receiptEnded(now, settings.subscriptionDays)) throw Refused.code(1601, "receipt expired");
        long others = account.devices.values().stream().filter(d -> !d.released && !d.id.equals(deviceId)).count();
        if (others >= settings.deviceLimit) {
            throw Refused.code(1302, "the purchase is in use on " + others + " device(s), the limit is " + settings.deviceLimit);
        }
        if (isNew) accounts.put(key, account);
        Device old = account.devices.get(deviceId);
        if (old != null) tokens.remove(old.token);
        Device device = new Device(account, deviceId, now + settings.tokenSeconds * 1000);
        account.devices.put(deviceId, device);
        tokens.put(device.token, device);
        answer.addProperty("paymentState", 1);
        answer.addProperty("accessToken", device.token);
        answer.add("mailAddress", account.mailAddress == null ? JsonNull.INSTANCE : new JsonPrimitive(account.mailAddress));
        return answer;
    }

    /** The account behind a token, after the token checks. */
    private Account session(String token) {
        Device device = token == null ? null : tokens.get(token);
        long now = System.currentTimeMillis();
        if (device == null) throw Refused.code(1000, "unknown access token");
        if (device.released) throw Refused.code(1002, "this device was released");
        if (device.account.receiptEnded(now, settings.subscriptionDays)) throw Refused.code(1003, "receipt expired");
        if (now >= device.tokenExpiresAt) throw Refused.code(1001, "access token expired");
        return device.account;
    }

    /** The answer to "METHOD /path" (the api_* paths of strings.xml), or null for no such API. */
    synchronized JsonObject answer(String route, String token, JsonObject body) {
        switch (route) {
            case "POST /api/v1/receipt/validation":
                return validate(base64(body, "purchaseData"), base64(body, "dataSignature"), text(body, "deviceId"));
            case "GET /api/v1/receipt/check":
                session(token);  // an ended receipt has answered 1003 there
                return object("paymentState", 1);
            case "GET /api/v1/tutorial/check":
                if (!session(token).tutorialFinished) throw Refused.code(1400, "tutorial not finished");
                return object("result", true);
            case "POST /api/v1/tutorial/finish":
                session(token).tutorialFinished = true;
                return object("result", true);
            case "GET /api/v1/terms/check":
                return object("result", session(token).agreedTermsVersion == settings.termsVersion);
            case "POST /api/v1/terms/agree":
                session(token).agreedTermsVersion = settings.termsVersion;
                return object("result", true);
            case "POST /api/v1/mail/verify":
                sendCode(session(token), body, body.has("reportSendFlag") ? flag(body, "reportSendFlag") : null);
                return object("result", true);
            case "POST /api/v1/mail/update":
                sendCode(session(token), body, null);
                return object("result", true);
            case "POST /api/v1/mail/register":
                registerMail(session(token), text(body, "code"));
                return object("result", true);
            case "POST /api/v1/device/name":
                registerCameraName(session(token), text(body, "cameraName").trim());
                return object("result", true);
            case "GET /api/v1/setting": {
                Account account = session(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("cameraName", account.cameraName == null ? "" : account.cameraName);
                answer.addProperty("mailAddress", account.mailAddress == null ? "" : account.mailAddress);
                answer.addProperty("reportSendFlag", account.reportSendFlag);
                return answer;
            }
            case "POST /api/v1/setting/report":
                session(token).reportSendFlag = flag(body, "reportSendFlag");
                return object("result", true);
            case "GET /api/v1/pin":
                return pin(session(token));
            case "POST /api/v1/analysis/report":
                receiveReports(session(token), body);
                return object("result", true);
            case "GET /api/v1/version/forcedupdate":
                return object("forcedUpdateVersionCode", settings.forcedUpdateVersionCode);
            default:
                return null;
        }
    }

    private void sendCode(Account account, JsonObject body, Boolean reportFlag) {
        String address = text(body, "mailAddress").trim();
        if (!MAIL.matcher(address).matches()) throw new Refused(400, 0, "not a mail address: " + address);
        if (taken(address, account)) throw Refused.code(1200, "address registered by another account");
        String code = String.format("%04d", random.nextInt(10_000));
        account.pendingMail = address;
        account.pendingReportFlag = reportFlag;
        account.mailCode = code;
        account.mailCodeExpiresAt = System.currentTimeMillis() + settings.mailCodeSeconds * 1000;
        lastCodes.put(address.toLowerCase(Locale.ROOT), code);
        String mail = "宛先: " + address + "\n件名: 認証コードのお知らせ\n\n"
                + "メールアドレス確認のための認証コードは " + code + " です。\n"
                + "アプリの画面に入力してください（有効期限 " + settings.mailCodeSeconds / 60 + " 分）。\n";
        System.out.println("[api] mail sent\n" + mail);
        try {
            Files.createDirectories(Paths.get(settings.outbox).toAbsolutePath().getParent());
            Files.write(Paths.get(settings.outbox), ("--- " + OffsetDateTime.now() + "\n" + mail + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("[api] outbox not written: " + e);
        }
    }

    private void registerMail(Account account, String code) {
        if (account.pendingMail == null) throw Refused.code(1203, "no code was sent");
        if (System.currentTimeMillis() >= account.mailCodeExpiresAt) throw Refused.code(1204, "the code has expired");
        if (!code.equals(account.mailCode)) throw Refused.code(1203, "wrong code");
        if (taken(account.pendingMail, account)) throw Refused.code(1201, "address registered by another account");
        account.mailAddress = account.pendingMail;
        if (account.pendingReportFlag != null) account.reportSendFlag = account.pendingReportFlag;
        account.pendingMail = null;
        account.mailCode = null;
    }

    private boolean taken(String address, Account except) {
        return accounts.values().stream().anyMatch(a -> a != except && address.equalsIgnoreCase(a.mailAddress));
    }

    private void registerCameraName(Account account, String name) {
        boolean badChar = name.chars().anyMatch(c -> Character.getType(c) == Character.OTHER_SYMBOL
                || Character.getType(c) == Character.SURROGATE || Character.isISOControl(c));
        if (name.isEmpty() || name.length() > 20 || badChar) throw Refused.code(1301, "camera name format: " + name);
        if (accounts.values().stream().anyMatch(a -> a != account && name.equals(a.cameraName))) {
            throw Refused.code(1300, "camera name in use: " + name);
        }
        account.cameraName = name;
    }

    private JsonObject pin(Account account) {
        long now = System.currentTimeMillis();
        if (account.pin == null || now >= account.pinExpiresAt) {
            String pin;
            do {
                pin = String.format("%06d", random.nextInt(1_000_000));
            } while (accountByPin(pin) != null);
            account.pin = pin;
            account.pinExpiresAt = now + settings.pinSeconds * 1000;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("pinCode", account.pin);
        answer.addProperty("expiredAt", account.pinExpiresAt - now);
        return answer;
    }

    /** The account whose valid PIN this is, else null. */
    synchronized Account accountByPin(String pin) {
        long now = System.currentTimeMillis();
        return accounts.values().stream()
                .filter(a -> a.pin != null && a.pin.equals(pin) && now < a.pinExpiresAt).findFirst().orElse(null);
    }

    private void receiveReports(Account account, JsonObject body) {
        List<Report> received = new ArrayList<>();
        JsonElement list = body.get("reports");
        if (list == null || !list.isJsonArray()) throw new Refused(400, 0, "missing reports");
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            int gender = Integer.parseInt(text(item, "gender"));
            double age = Double.parseDouble(text(item, "age"));
            String detectedAt = text(item, "detectedAt");
            if (gender != 0 && gender != 1) throw new Refused(400, 0, "gender is 0 (male) or 1 (female)");
            if (!(age >= 0 && age <= 150)) throw new Refused(400, 0, "age out of range: " + age);
            try {
                OffsetDateTime.parse(detectedAt, DETECTED_AT);
            } catch (DateTimeParseException e) {
                throw new Refused(400, 0, "detectedAt: " + e.getMessage());
            }
            received.add(new Report(account, gender, age, detectedAt));
        }
        reports.addAll(received);
        received.forEach(r -> System.out.println("[api] report " + r));
    }

    // ---- for ApiServer's test methods ----

    synchronized Device device(String token) {
        Device device = tokens.get(token);
        if (device == null) throw new IllegalArgumentException("no such token: " + token);
        return device;
    }

    synchronized String lastMailCode(String address) {
        return lastCodes.get(address.toLowerCase(Locale.ROOT));
    }

    synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    // ---- JSON ----

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        object.add(name, value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive((Number) value));
        return object;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive()) throw new Refused(400, 0, "missing " + name);
        return value.getAsString();
    }

    private static boolean flag(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Refused(400, 0, name + " must be true or false");
        }
        return value.getAsBoolean();
    }

    private static String base64(JsonObject body, String name) {
        try {
            return new String(Base64.getDecoder().decode(text(body, name)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw Refused.code(1602, name + " is not Base64");
        }
    }
}
