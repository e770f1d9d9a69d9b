/*
 * Stand-in for the crash and handled-exception upload endpoints (YCrashReportSender): takes each
 * multipart report, which the server keeps, and answers with what it took.
 */
package standin;

import java.io.IOException;

final class CrashReports {

    static final StandInServer.Endpoint ENDPOINT = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            String contentType = request.header("Content-Type");
            if (!"POST".equals(request.method) || contentType == null
                    || !contentType.startsWith("multipart/form-data") || request.body.length == 0) {
                return new StandInServer.Response(400, "text/plain", "Expected a multipart report".getBytes("UTF-8"));
            }
            String reply = "{\"received\":" + request.body.length + "}";
            return new StandInServer.Response(200, "application/json", reply.getBytes("UTF-8"));
        }
    };

    private CrashReports() {
    }
}
