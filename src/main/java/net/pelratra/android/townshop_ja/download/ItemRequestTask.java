package net.pelratra.android.townshop_ja.download;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Background request that sends a query through ApiClient.fetchInfo. The query holds any queued
 * records followed by one "first,second" record. If the response is null or its code is not 0, the
 * whole query is queued again so it goes out with the next request.
 */
class ItemRequestTask extends AsyncTask<Void, Void, ApiResponse> {
    private Context context;
    private int firstArg;
    private StringBuffer query;
    private int secondArg;

    public ItemRequestTask(TaskLauncher owner, Context context, int first, int second) {
        super();
        this.context = context;
        this.firstArg = first;
        this.secondArg = second;
    }

    protected ApiResponse requestInBackground(Void... params) {
        ApiResponse response;
        ApiClient apiClient = ApiClient.getInstance(this.context);
        this.query = new StringBuffer();
        String pending = DownloadUtils.popPending(this.context);
        // Queued records go first, followed by ';'. For example, queued "5,0" with arguments 7 and
        // 1 builds "5,0;7,1".
        if (!"".equals(pending)) {
            this.query.append(pending);
            this.query.append(";");
        }
        this.query.append(this.firstArg);
        this.query.append(",");
        this.query.append(this.secondArg);
        response = apiClient.fetchInfo(this.query.toString());
        return response;
    }

    protected void onResult(ApiResponse result) {
        super.onPostExecute(result);
        if (result == null || (result != null && result.code != 0)) {
            // On failure the full query is queued again, so its earlier queued records come back
            // too and lead the next request's query.
            DownloadUtils.appendPending(this.context, this.query == null ? null : this.query.toString());
        }
    }

    @Override // android.os.AsyncTask
    protected ApiResponse doInBackground(Void[] voidArr) {
        return requestInBackground((Void[]) voidArr);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(ApiResponse apiResponse) {
        onResult(apiResponse);
    }
}
