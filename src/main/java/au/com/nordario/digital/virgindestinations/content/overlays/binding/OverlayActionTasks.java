/*
 * Turns an overlay action model into a tree of Runnables. Groups become parallel or sequential
 * composites whose children are built recursively, sleeps become timed waits, link actions open a
 * URI on the UI thread, and other overlay actions are sent to a target overlay view. Cancellation
 * travels upward as CancellationException: sleeps and blocking delegates turn thread interruption
 * into it, and both composites stop looping when it reaches them. Children of a group are built as
 * nested actions, so their simple actions block until the target reports done or cancel, which is
 * what makes sequence order and parallel waits hold. Composite tasks block whichever thread calls
 * run.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.BaseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OpenLinkAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayActionGroup;
import au.com.nordario.digital.virgindestinations.articlemodel.SleepOverlayAction;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.content.overlays.ButtonOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Helps create runnables to execute overlay actions.
 */
public class OverlayActionTasks
{
    /**
     * Picks a task by the action's runtime type, and the checks run in order, so an OpenLinkAction
     * matches before the general OverlayAction branch is reached. nestedAction is true only for
     * children of a group.
     */
    private static Runnable internalCreateTaskForAction(
            CollectionContext articleCollection,
            BaseOverlayAction action,
            IOverlayView sender,
            String callerOverlayId,
            OnEventOverlayBinding.Type eventType,
            boolean nestedAction)
    {
        Runnable task = null;

        if (action instanceof OverlayActionGroup)
        {
            OverlayActionGroup actionGroup = (OverlayActionGroup) action;
            if (actionGroup.type == OverlayActionGroup.Type.PARALLEL)
            {
                // A parallel group with exactly one child returns that child's task in place of a
                // ParallelActionTask and keeps the caller's nestedAction flag.
                if (actionGroup.actions != null && actionGroup.actions.size() == 1)
                {
                    BaseOverlayAction singleAction = actionGroup.actions.get(0);             
                    task = OverlayActionTasks.internalCreateTaskForAction(
                            articleCollection, 
                            singleAction, 
                            sender, 
                            callerOverlayId, 
                            eventType, 
                            nestedAction);
                    return task;
                }
                else
                {
                    // This branch covers groups with zero or several children.
                    task = new ParallelActionTask(
                        articleCollection, 
                        actionGroup, 
                        sender, 
                        callerOverlayId,
                        eventType);
                }
            }
            else if (actionGroup.type == OverlayActionGroup.Type.SEQUENCE)
            {
                task = new SequenceActionTask(
                    articleCollection, 
                    actionGroup, 
                    sender, 
                    callerOverlayId,
                    eventType);
            }
        }
        else if (action instanceof SleepOverlayAction)
        {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loopCount of zero or less counts as one pass. For example, timeInMs 500 with
            // loopCount 3 becomes one sleep of 1500 ms, and loopCount 0 gives 500 ms.
            int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            task = new SleepActionTask(sleepAction.timeInMs * loopCount);
        }
        else if (action instanceof OpenLinkAction)
        {
            task = new OpenLinkActionTask(
                (OpenLinkAction) action, 
                sender, 
                callerOverlayId, 
                articleCollection.getNavigationController());
        }
        else if (action instanceof OverlayAction)
        {
            // nestedAction becomes forGroup, which decides whether the task waits for the target
            // to finish.
            task = new SimpleActionTask(
                (OverlayAction) action, 
                sender,
                eventType,
                articleCollection.getOverlayBindingActionService(),
                nestedAction);
        }

        // The task is still null when the action is null, an unhandled subclass, or a group whose
        // type is neither PARALLEL nor SEQUENCE. That case is only logged, and null is returned,
        // so callers must check for it.
        if (task == null)
        {
            DpsLog.d(DpsLogCategory.OVERLAYS,
                "Asked to create unsupported action %s",
                action != null ? action.getClass().getName() : "null");
        }

        return task;
    }

    /**
     * Entry point for a top-level action. It passes nestedAction false, so a top-level simple
     * action returns without waiting for its target.
     */
    public static Runnable createTaskForAction(
            CollectionContext articleCollection,
            BaseOverlayAction action,
            IOverlayView sender,
            String callerOverlayId,
            OnEventOverlayBinding.Type eventType)
    {
        return OverlayActionTasks.internalCreateTaskForAction(
            articleCollection, 
            action, 
            sender, 
            callerOverlayId,
            eventType,
            false);
    }

    /**
     * Runs every child task on the background executor each pass. It waits for all children to
     * finish before the next pass or before logging completion.
     */
    public static class ParallelActionTask implements Runnable
    {
        /**
         * Child tasks are built once, in the constructor, and children whose task came back null
         * are left out.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(
                CollectionContext articleCollection,
                OverlayActionGroup actionGroup,
                IOverlayView sender,
                String callerOverlayId,
                OnEventOverlayBinding.Type eventType)
        {
            // Injection runs first so that _backgroundExecutor is set before run can be called.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = actionGroup;

            for (BaseOverlayAction action : _group.actions)
            {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(
                    articleCollection, 
                    action, 
                    sender, 
                    callerOverlayId,
                    eventType,
                    true);

                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // A negative loopCount repeats forever until a CancellationException ends the
                    // loop. Zero runs no pass, and 2 runs two passes, each waiting for all
                    // children.
                    if (_group.loopCount < 0)
                    {
                        while (true)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException ex)
                {
                    // interrupted
                }
            }

            // This is logged after normal completion, after cancellation and when there are no
            // children.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Each child runs on the executor; a CancellationException thrown inside a child is
         * rethrown here once all children of the pass have finished.
         */
        private void runActions()
            throws CancellationException
        {
            // The latch starts at the child count, and each wrapper counts down in finally, so a
            // child that throws any exception still releases the wait.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks)
            {
                _backgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            task.run();
                        }
                        catch (CancellationException ex)
                        {
                            // Cancellation is recorded instead of thrown, because it happens on an
                            // executor thread where nothing would catch it for this task.
                            canceled.set(true);
                        }
                        finally
                        {
                            finished.countDown();
                        }
                    }
                });
            }
            try
            {
                finished.await();
            }
            catch (InterruptedException e)
            {
                // Interrupting the waiting thread ends the pass at once as canceled, without
                // waiting for children still running.
                throw new CancellationException();
            }
            // Checked only after every child has finished, so one canceled child stops all later
            // passes but not its siblings in the current pass.
            if (canceled.get())
            {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs the children one after another on the calling thread and repeats the whole list per the
     * group's loopCount, with the same rules as ParallelActionTask: negative loops forever, zero
     * runs nothing.
     */
    private static class SequenceActionTask implements Runnable
    {
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(
                CollectionContext articleCollection,
                OverlayActionGroup actionGroup,
                IOverlayView sender,
                String callerOverlayId,
                OnEventOverlayBinding.Type eventType)
        {
            _group = actionGroup;

            for (BaseOverlayAction action : _group.actions)
            {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(
                    articleCollection, 
                    action, 
                    sender, 
                    callerOverlayId,
                    eventType,
                    true);

                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // The loop ends early only when a child throws CancellationException, for
                    // example an interrupted sleep or a target that called cancel.
                    if (_group.loopCount < 0)
                    {
                        while (true)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException ex)
                {
                    // interrupted
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        /**
         * A CancellationException from any child skips the rest of the list and reaches run, which
         * stops all further passes.
         */
        private void runActions()
            throws CancellationException
        {
            for (Runnable task : _tasks)
            {
                task.run();
            }
        }
    }

    @SuppressWarnings("unused")
    public static class OpenLinkActionTask implements Runnable
    {
        /**
         * Resolved once in the constructor; scheme-less article-relative paths are rewritten to
         * file URIs there.
         */
        private final Uri _uri;
        private final boolean _openInApp;
        /**
         * Only consulted for links opened outside the app.
         */
        private final boolean _requestConfirmation;
        private final NavigationController _navController;
        private final IOverlayView _sender;
        private final String _overlayId;

        @Inject FileUtils _fileUtils;
        @Inject ThreadUtils _threadUtils;
        @Inject SharedResourceUtils _sharedResourceUtils;

        OpenLinkActionTask(
                OpenLinkAction openLinkAction,
                IOverlayView sender,
                String overlayId,
                NavigationController navController)
        {
            // Injection must come first, because the constructor itself uses _fileUtils and
            // _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            
            if (openLinkAction.uri != null &&
                openLinkAction.uri.getScheme() == null)
            {
                File htmlResRoot = _fileUtils.appendPathToFile(
                        sender.getArticle().getRoot().getParentFile(), "HTMLResources");
                String origHtmlResourcePath = openLinkAction.uri.getPath().replaceFirst(
                        "HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
                _uri = _sharedResourceUtils.convertArticleSharedResourceUri(sender.getArticle(), 
                        Uri.parse(origHtmlResourcePath));
            }
            else
            {
                // URIs that already have a scheme, and a null URI, are kept as given.
                _uri = openLinkAction.uri;
            }

            _sender = sender;
            _navController = navController;
            _openInApp = openLinkAction.openInApp;
            _requestConfirmation = openLinkAction.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run()
        {
            // Runs on the UI thread because it may show an AlertDialog.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Scheme matching ignores case. navto and goto are handed to the navigation
                    // controller and tracked as in-app views, and every other scheme goes through
                    // openUri.
                    String scheme = _uri.getScheme();
                    if (scheme == null)
                    {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    }
                    else if (scheme.equalsIgnoreCase("navto"))
                    {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);

                        _navController.handleNavToUri(_uri);
                    }
                    else if (scheme.equalsIgnoreCase("goto"))
                    {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);

                        _navController.handleGoToUri(_uri);
                    }
                    else
                    {
                        // Any http URI is tracked with the in-device-browser destination, whatever
                        // _openInApp says. Other schemes are not tracked here.
                        if (UriUtils.isHttpUri(_uri))
                        {
                            ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }
                        
                        // A confirmation dialog appears only when the link opens outside the app
                        // and confirmation was requested. openInApp true opens at once, and false
                        // with requestConfirmation false also opens at once.
                        if (_openInApp || !_requestConfirmation)
                        {
                            openUri();
                        }
                        else
                        {
                            // The dialog needs a live Activity as its context. Without one the
                            // link is not opened and only an error is logged.
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog
                                        .Builder(currentActivity);
                                builder.setTitle(2131230800);
                                builder.setMessage(2131230799);
                                builder.setPositiveButton(2131230888,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id)
                                            {
                                                openUri();
                                            }
                                        });
                                // A null listener means the negative button just closes the dialog
                                // without opening anything.
                                builder.setNegativeButton(
                                        2131230795, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            else
                            {
                                DpsLog.e(DpsLogCategory.ACTIVITY,
                                    "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri()
        {
            // Reads the sender's article at call time, which for confirmed links is when the
            // positive button is pressed.
            _navController.handleUri(_sender.getArticle(), _uri, _openInApp);
        }
    }

    private static class SleepActionTask implements Runnable
    {
        /**
         * The total wait, already multiplied by the loop count when the task was created.
         */
        private int _timeInMs;

        SleepActionTask(int timeInMs)
        {
            this._timeInMs = timeInMs;
        }

        @Override
        public void run()
        {
            try
            {
                Thread.sleep(_timeInMs);
            }
            catch (InterruptedException e)
            {
                // Interruption becomes a CancellationException so that the enclosing group stops
                // looping.
                throw new CancellationException();
            }
        }
    }

    /**
     * Sends one OverlayAction to a target overlay view and, when part of a group, waits until the
     * target reports completion.
     */
    private static class SimpleActionTask implements Runnable
    {
        /**
         * True when built as a group child; this selects the blocking delegate.
         */
        private final boolean _forGroup;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayBindingActionService _bindingService;

        SimpleActionTask(
            OverlayAction action, 
            IOverlayView sender, 
            OnEventOverlayBinding.Type event,
            OverlayBindingActionService bindingService,
            boolean forGroup)
        {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run()
        {
            // When no target can be found the action is silently skipped.
            IOverlayActionTarget target = resolveTarget();

            if (target != null)
            {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target)
        {
            ActionTaskDelegate delegate = null;
            if (_forGroup)
            {
                // A nested action blocks until the target calls done or cancel, so sequences wait
                // for each step and parallel groups wait for every child.
                delegate = new BlockingDelegate();
            }
            else
            {
                delegate = new NonBlockingDelegate();
            }

            // The target may call the delegate later and from another thread. The blocking
            // delegate's latch handles that.
            target.executeAction(_action, delegate, _event);

            delegate.await();

            // Only BlockingDelegate can report cancellation; the exception tells the enclosing
            // group to stop.
            if (delegate.isCanceled())
            {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget()
        {
            IOverlayActionTarget targetView = null;
            // When the article exists and the action names a target, that overlay is looked up by
            // id and used only if its view implements IOverlayActionTarget. A failed lookup
            // returns null without falling back to the sender. Only without an article or target
            // id is the sender itself used, and only if it is a target.
            if (_sender.getArticle() != null && _action.target != null)
            {
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget)
                {
                    targetView = (IOverlayActionTarget) view;
                }
            }
            else if (_sender instanceof IOverlayActionTarget)
            {
                targetView = (IOverlayActionTarget) _sender;
            }
            return targetView;
        }
    }

    /**
     * Adds a way to wait for the outcome and to read it back to the done and cancel callbacks that
     * targets call.
     */
    @SuppressWarnings("unused")
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
    {
        void await();
        boolean isCanceled();
    }

    /**
     * Used for top-level actions. Every callback is ignored, await returns at once and
     * cancellation is never reported.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate
    {
        @Override
        public void done() {}

        @Override
        public void await() {}

        @Override
        public void cancel() {}

        @Override
        public boolean isCanceled() {return false; }
    }

    /**
     * A one-count latch released by either done or cancel. Later calls do nothing, because
     * countDown at zero has no effect.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate
    {
        /**
         * Written before the latch is released, so a thread woken by cancel always sees true.
         */
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done()
        {
            _flag.countDown();
        }

        @Override
        public void await()
        {
            try
            {
                _flag.await();
            }
            catch (InterruptedException e)
            {
                // Interrupting the waiting thread is reported as cancellation, the same as a
                // target calling cancel.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel()
        {
            // Setting the flag and releasing the latch under one lock keeps them in step with the
            // synchronized isCanceled.
            synchronized (this)
            {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled()
        {
            return _canceled;
        }
    }
}
