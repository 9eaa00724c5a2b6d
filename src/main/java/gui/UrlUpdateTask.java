/*
 * Runnable that makes the view refresh its URL label each time it runs.
 */
package gui;

class UrlUpdateTask implements Runnable {
    final GUIViewBase view;

    UrlUpdateTask(GUIViewBase view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.updateUrlLabel();
    }
}
