/*
 * Replacement for the service's REST server, which can't be had here (see ApiServer): its web
 * pages. /web/terms and /web/privacy are what the app's WebViews load (plain Japanese pages written
 * for this replacement; the terms page shows the server's current terms version).
 */
package stub.api;

final class Pages {
    private Pages() {
    }

    static String terms(int version) {
        return html("利用規約", "<p>第" + version + "版</p>"
                + "<h2>第1条（適用）</h2><p>本規約は、本アプリおよび関連するサービス（以下「本サービス」）の利用に関する条件を定めるものです。</p>"
                + "<h2>第2条（利用契約）</h2><p>利用者は、本規約に同意し所定の購入手続きを完了することで、本サービスを利用できます。"
                + "1つの購入で利用できる端末の数には上限があります。</p>"
                + "<h2>第3条（解析結果）</h2><p>本アプリはカメラ映像から人物の年齢・性別を推定し、その結果のみを送信します。映像そのものは送信しません。</p>"
                + "<h2>第4条（禁止事項）</h2><p>法令または公序良俗に反する目的での利用、他人のプライバシーを侵害する利用を禁止します。</p>"
                + "<h2>第5条（規約の変更）</h2><p>本規約を変更した場合、利用者は次回起動時に改めて同意するものとします。</p>");
    }

    static String privacy() {
        return html("プライバシーポリシー",
                "<h2>取得する情報</h2><p>メールアドレス、カメラ名、端末識別子、購入情報、および解析結果（推定年齢・性別・検出日時）を取得します。</p>"
                + "<h2>利用目的</h2><p>本サービスの提供、認証コード・解析レポートのメール送信、お問い合わせへの対応に利用します。</p>"
                + "<h2>第三者提供</h2><p>法令に基づく場合を除き、本人の同意なく第三者に提供しません。</p>"
                + "<h2>映像の取り扱い</h2><p>カメラ映像は端末内でのみ処理し、保存・送信しません。</p>");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
