// Stand-in for the initializer function type of AndroidX's ViewModelInitializer.
package actions;

public interface SelectionAction {
}
