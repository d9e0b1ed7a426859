// Replaces the window library's executor that runs each command at once.
package i1

import java.util.concurrent.Executor

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
