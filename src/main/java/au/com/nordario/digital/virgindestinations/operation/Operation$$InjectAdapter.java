/*
 * Lets Dagger fill the four injected fields of an Operation. The Linker must call attach first,
 * which looks up bindings for OperationManager, SignalFactory, BackgroundExecutor and ThreadUtils
 * by class-name key. getDependencies then reports those bindings as members-injection dependencies
 * so the graph can link them. injectMembers copies one instance from each binding into the
 * matching package-visible field, so it relies on attach having run.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;

  public Operation$$InjectAdapter() {
    // The null provide key and the false singleton flag make this a members-only binding, found
    // under the "members/" key for Operation.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.Operation", false, Operation.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationManager", Operation.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", Operation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", Operation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(Operation object) {
    // Each get() asks its binding for an instance at injection time; the Operation then holds
    // those instances directly.
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
  }

}
