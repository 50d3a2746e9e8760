/*
 * Builds a NetbiosContext for the NetBIOS name-service library, set up as a broadcast node, with
 * its log output routed to the app's Log class under the "Netbios" tag and its worker jobs run
 * through AsyncIoTask. Each build() call creates new adapter instances, so every returned context
 * has its own logger and executor objects.
 */
package com.daltevo.smb;

import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosNodeType;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Log;

public class MyNetbiosContext {
    public static NetbiosContext build() {
        NetbiosContext.Builder builder = new NetbiosContext.Builder();

        builder
                .setLogger(new AndroidLogger())
                .setThreadPoolExecutor(new AndroidThreadPoolExecutor())
                .setNodeType(NetbiosNodeType.B_NODE);

        return builder.build();
    }
    private static class AndroidThreadPoolExecutor implements NetbiosContext.ThreadPoolExecutor {
        @Override
        public void executeOnWorkerThread(Runnable runnable) {
        // Each runnable gets its own AsyncIoTask. The completion and exception callbacks are
        // empty, so the library gets no signal back about how the runnable ended.
        new AsyncIoTask()  {
            @Override
            protected void doInBackground() throws Exception {
                runnable.run();
            }

            @Override
            protected void onPostExecute() {

            }

            @Override
            protected void onPostExecuteException(Exception exception) {

            }
        }.execute();
        }
    }

    private static class AndroidLogger implements NetbiosContext.Logger {
        private static final String TAG = "Netbios";

        @Override
        public void logError(String s, Exception e) {
            Log.error(TAG,s,e);
        }

        @Override
        public void logWarning(String s, Exception e) {
            Log.warning(TAG,s,e);
        }

        @Override
        public void logInfo(String s, Exception e) {
            Log.info(TAG,s,e);
        }
    }



}
