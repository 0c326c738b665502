/*
 * Receives agent callbacks and carries them out on the server's scheduler through reflected static
 * methods. run passes a Runnable, with taskOwner, to schedulerExecute on the object returned by
 * schedulerGetter. When schedulerGetter is null, it uses fallbackRunTask on the object from
 * fallbackSchedulerGetter instead. onMessage schedules a command run from the sender returned by
 * senderGetter, and onStop schedules the stop method.
 */
package ru.obrevo.panel.agent;

import java.lang.reflect.Method;

/**
 * Выполняет команды сервера и его остановку через рефлексию, передавая их планировщику.
 */
final class ReflectiveServerBridge implements AgentListener {

  private final CloudPanelPlugin plugin;
  // Основной планировщик: геттер и метод запуска задачи; если геттера нет — запасной.
  private final Method schedulerGetter;
  private final Method schedulerExecute;
  private final CloudPanelPlugin taskOwner;
  private final Method fallbackRunTask;
  private final Method fallbackSchedulerGetter;
  private final Method commandExecutor;   // статический вызов команды от имени отправителя
  private final Method senderGetter;      // отправитель команд (консоль)
  private final Method stopCommand;

  ReflectiveServerBridge(
      CloudPanelPlugin plugin,
      Method schedulerGetter,
      Method schedulerExecute,
      CloudPanelPlugin taskOwner,
      Method fallbackRunTask,
      Method fallbackSchedulerGetter,
      Method commandExecutor,
      Method senderGetter,
      Method stopCommand) {
    this.plugin = plugin;
    this.schedulerGetter = schedulerGetter;
    this.schedulerExecute = schedulerExecute;
    this.taskOwner = taskOwner;
    this.fallbackRunTask = fallbackRunTask;
    this.fallbackSchedulerGetter = fallbackSchedulerGetter;
    this.commandExecutor = commandExecutor;
    this.senderGetter = senderGetter;
    this.stopCommand = stopCommand;
  }

  /**
   * A failure to schedule is thrown to the caller as IllegalStateException. Failures inside the
   * task happen later on the scheduler's thread and are only logged.
   */
  private void run(Runnable task) {
    try {
      if (schedulerGetter != null) {
        schedulerExecute.invoke(schedulerGetter.invoke(null), taskOwner, task);
      } else {
        fallbackRunTask.invoke(fallbackSchedulerGetter.invoke(null), taskOwner, task);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Сервер не принял команду: " + e.getMessage(), e);
    }
  }

  @Override
  public void onMessage(String text) {
    final Method executor = commandExecutor;
    final Method sender = senderGetter;
    run(() -> {
      try {
        // Both methods are invoked with a null receiver, so they must be static. The sender is
        // fetched when the task runs, not when the message arrives.
        executor.invoke(null, sender.invoke(null), text);
      } catch (ReflectiveOperationException e) {
        plugin.getLogger().warning("Cloud Panel: команда не выполнена: " + e.getMessage());
      }
    });
  }

  @Override
  public void onStop() {
    final Method stop = stopCommand;
    run(() -> {
      try {
        stop.invoke(null);
      } catch (ReflectiveOperationException e) {
        plugin.getLogger().warning("Cloud Panel: сервер не выключился: " + e.getMessage());
      }
    });
  }
}
