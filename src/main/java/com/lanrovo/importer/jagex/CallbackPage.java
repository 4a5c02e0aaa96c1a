/*
 * Holds the page the browser lands on after logging in. Its script takes the login parameters from
 * the address and posts them as plain text to /capture on the same origin. It then shows one of
 * three outcomes based on the JSON answer. The page relies on the server answering /capture with
 * JSON that has an ok field and optionally a message, and on /logo.png being served. A non-JSON
 * answer and a failed request both end in the catch branch.
 */
package com.lanrovo.importer.jagex;

/**
 * The page served on {@code localhost:<port>}. It reads the {@code #...} fragment from
 * {@code location.hash} (or the query as a fallback), POSTs it to the importer's {@code /capture}
 * endpoint and replaces its own history entry with {@code /}.
 */
final class CallbackPage {
    static final String HTML =
        "<!DOCTYPE html>\n"
      + "<html lang=\"en\"><head><meta charset=\"utf-8\">\n"
      + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
      + "<title>LCG Importer</title>\n"
      + "<style>\n"
      + "  :root { color-scheme: dark; }\n"
      + "  body { margin: 0; min-height: 100vh; display: flex; align-items: center; justify-content: center;\n"
      + "         background: #121519; color: #F2F4F7; font: 16px/1.5 'Segoe UI', system-ui, -apple-system, sans-serif; }\n"
      + "  .card { background: #1B2027; border-radius: 16px; padding: 32px 36px; max-width: 440px; margin: 24px;\n"
      + "          text-align: center; box-shadow: 0 10px 40px rgba(0,0,0,.4); }\n"
      + "  img { width: 240px; max-width: 80%; }\n"
      + "  h1 { font-size: 22px; margin: 18px 0 8px; }\n"
      + "  p { color: #9AA4B2; margin: 0; }\n"
      + "  .ok h1 { color: #3DD36A; } .err h1 { color: #FF6B6B; }\n"
      + "  .spin { width: 28px; height: 28px; margin: 18px auto 0; border: 3px solid #2A313B;\n"
      + "          border-top-color: #22A447; border-radius: 50%; animation: s 0.9s linear infinite; }\n"
      + "  @keyframes s { to { transform: rotate(360deg); } }\n"
      + "</style></head><body>\n"
      + "<div class=\"card\" id=\"card\">\n"
      + "  <img src=\"/logo.png\" alt=\"LanroVo\">\n"
      + "  <h1 id=\"title\">Finishing the login…</h1>\n"
      + "  <p id=\"text\">One moment.</p>\n"
      + "  <div class=\"spin\" id=\"spin\"></div>\n"
      + "</div>\n"
      + "<script>\n"
      + "(function () {\n"
      + "  function show(kind, title, text) {\n"
      + "    document.getElementById('card').className = 'card ' + kind;\n"
      + "    document.getElementById('title').textContent = title;\n"
      + "    document.getElementById('text').textContent = text;\n"
      + "    var s = document.getElementById('spin'); if (s) s.remove();\n"
      + "  }\n"
      + "  var data = location.hash ? location.hash.substring(1) : '';\n"
      + "  if (!data && location.search) data = location.search.substring(1);\n"
      // Wipe the fragment out of the history entry right away.
      + "  try { history.replaceState(null, '', '/'); } catch (e) {}\n"
      + "  if (!data) {\n"
      + "    show('err', 'Nothing to finish', 'Start the login from the LCG Importer window.');\n"
      + "    return;\n"
      + "  }\n"
      + "  fetch('/capture', { method: 'POST', headers: { 'Content-Type': 'text/plain' }, body: data })\n"
      + "    .then(function (r) { return r.json(); })\n"
      + "    .then(function (j) {\n"
      + "      if (j.ok) show('ok', 'Logged in', 'You can close this tab and go back to the LCG Importer.');\n"
      + "      else show('err', 'Not finished', j.message || 'Go back to the LCG Importer window.');\n"
      + "    })\n"
      + "    .catch(function () {\n"
      + "      show('err', 'The importer isn\\u2019t listening', 'Keep the LCG Importer open during the login, then try again.');\n"
      + "    });\n"
      + "})();\n"
      + "</script>\n"
      + "</body></html>\n";

    /**
     * Private so the class only carries the constant and is never instantiated.
     */
    private CallbackPage() {}
}
