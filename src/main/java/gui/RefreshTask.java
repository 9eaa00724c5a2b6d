/*
 * When run, checks whether the server responds and then updates the server icon to match.
 */
package gui;

class RefreshTask implements Runnable {
    final GUIViewBase view;

    RefreshTask(GUIViewBase view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.checkServerResponding();
        this.view.updateServerIcon();
    }
}
