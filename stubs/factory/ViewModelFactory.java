// Stand-in for an AndroidX ViewModelProvider.Factory (androidx.lifecycle).
package factory;

public class ViewModelFactory {
    public ViewModelFactory(int kind) {
    }
}
