/*
 * Stand-in for the feedback server (feedback.mobile.example /api/v2/feedback, FeedbackSender): takes
 * each multipart feedback form, keeps its parts (product, description, platform, version, email,
 * tags, the logs.txt and customfields.json attachments, screenshot.png) and the cookie sent with
 * it, and answers with the number it was kept under.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedbackReports {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** One part of a feedback form. */
    public static final class Part {
        public final String name;
        /** The attachment's file name, null for a plain field. */
        public final String fileName;
        public final String contentType;
        public final byte[] body;

        Part(String name, String fileName, String contentType, byte[] body) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One feedback as it arrived. */
    public static final class Submission {
        /** The Cookie header sent with it, null if none. */
        public final String cookie;
        public final List<Part> parts;

        Submission(String cookie, List<Part> parts) {
            this.cookie = cookie;
            this.parts = parts;
        }

        /** The part with that file name, else the first with that field name; null if none. */
        public Part part(String nameOrFileName) {
            for (Part part : parts) {
                if (nameOrFileName.equals(part.fileName)) {
                    return part;
                }
            }
            for (Part part : parts) {
                if (nameOrFileName.equals(part.name)) {
                    return part;
                }
            }
            return null;
        }

        /** The text of that part, null if there is none. */
        public String text(String nameOrFileName) {
            Part part = part(nameOrFileName);
            return part == null ? null : part.text();
        }
    }

    private final List<Submission> mReceived = new CopyOnWriteArrayList<Submission>();

    /** The feedback received so far, oldest first. */
    public List<Submission> received() {
        return new ArrayList<Submission>(mReceived);
    }

    final StandInServer.Endpoint endpoint = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            String contentType = request.header("Content-Type");
            Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
            if (!"POST".equals(request.method) || contentType == null || !contentType.startsWith("multipart/form-data")
                    || !boundary.find()) {
                return text(400, "Expected a multipart feedback form");
            }
            Submission submission = new Submission(request.header("Cookie"), parse(request.body, boundary.group(1)));
            if (submission.part("product") == null || submission.part("description") == null) {
                return text(400, "Missing product or description");
            }
            mReceived.add(submission);
            return new StandInServer.Response(200, "application/json",
                    ("{\"id\":" + mReceived.size() + "}").getBytes(StandardCharsets.UTF_8));
        }
    };

    /** The parts of a multipart/form-data body. */
    private static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : null, fileName.find() ? fileName.group(1) : null,
                    header(headers, "Content-Type"), Arrays.copyOfRange(data, headersEnd + headerEnd.length, next)));
            at = next;
        }
        return parts;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static StandInServer.Response text(int status, String body) {
        return new StandInServer.Response(status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }
}
