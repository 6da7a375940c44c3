// Part of the transactional platform stand-in: makes methods annotated @Asynchronous run on one
// worker thread, in call order, after the calling transaction (if any) ends. It installs a Java
// agent (Byte Buddy) whose advice hands each call to the worker instead of running it; the worker
// calls the method again, which then runs. Without an agent the calls run at once.
package com.kabira.platform;

import com.kabira.platform.annotation.Asynchronous;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;
import org.slf4j.LoggerFactory;

public final class AsynchronousMethods {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "asynchronous methods");
        t.setDaemon(true);
        return t;
    });
    private static final ThreadLocal<Method> running = new ThreadLocal<Method>();
    private static final ThreadLocal<List<Runnable>> pending = ThreadLocal.withInitial(ArrayList::new);
    private static boolean installed;

    static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            Instrumentation instrumentation = ByteBuddyAgent.install();
            new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .ignore(ElementMatchers.nameStartsWith("net.bytebuddy."))
                    .type(ElementMatchers.declaresMethod(ElementMatchers.isAnnotatedWith(Asynchronous.class)))
                    .transform((builder, type, loader, module, domain) -> builder.visit(
                            Advice.to(Dispatch.class).on(ElementMatchers.isAnnotatedWith(Asynchronous.class).and(ElementMatchers.not(ElementMatchers.isAbstract())))))
                    .installOn(instrumentation);
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger(AsynchronousMethods.class).warn("@Asynchronous methods run synchronously: " + e);
        }
    }

    /** The advice: hands the call to the worker and skips the body, unless this is the worker's own call. */
    public static class Dispatch {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This Object self, @Advice.Origin Method method, @Advice.AllArguments Object[] args) {
            return AsynchronousMethods.dispatch(self, method, args);
        }
    }

    public static boolean dispatch(Object self, Method method, Object[] args) {
        if (method.equals(running.get())) {
            running.remove();
            return false;
        }
        Runnable call = () -> {
            try {
                method.setAccessible(true);
                running.set(method);
                method.invoke(self, args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                LoggerFactory.getLogger(AsynchronousMethods.class).warn("asynchronous " + method.getName() + " failed: " + cause, cause);
            } finally {
                running.remove();
            }
        };
        if (Transaction.isActive()) {
            pending.get().add(call);
        } else {
            worker.submit(call);
        }
        return true;
    }

    /** Waits until every call handed to the worker so far has run. */
    public static void drain() throws InterruptedException, ExecutionException {
        worker.submit(() -> { }).get();
    }

    static void transactionEnded() {
        List<Runnable> calls = new ArrayList<Runnable>(pending.get());
        pending.get().clear();
        for (Runnable r : calls) {
            worker.submit(r);
        }
    }
}
