// Tells the host activity which page is showing, so it can enable its back/forward buttons.
window.addEventListener('load', function () {
    if (window.twoPlayerHost) {
        twoPlayerHost.setTitle(document.title);
        twoPlayerHost.updateNavButtons(location.href);
    }
});
