package in.wellenix.sellqwik.screens;

/**
 * The home screen for HOME_SCREEN values other than 0 and 1: the list home screen's children of
 * "Home".
 */
public class HomeActivityCircle extends HomeActivityList {
}
