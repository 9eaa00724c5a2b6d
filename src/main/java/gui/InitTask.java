package gui;

class InitTask implements Runnable {
    final GUIViewBase view;

    InitTask(GUIViewBase view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.updateUrlLabel();
    }
}
