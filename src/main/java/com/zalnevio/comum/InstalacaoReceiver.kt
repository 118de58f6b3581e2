/*
 * Receives the result of the session committed in Atualizador.instalar. It opens the system
 * confirmation screen when user action is pending, and otherwise toasts success or the failure
 * message.
 */
package com.zalnevio.comum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** Recibo da sessão do [PackageInstaller] — dispara a tela nativa de
 *  confirmação quando o sistema pede ação do usuário (STATUS_PENDING_USER_ACTION). */
class InstalacaoReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra yields -999, which falls to the failure toast.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirma = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is needed because the activity starts from a receiver context.
                confirma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(confirma)
            }
            PackageInstaller.STATUS_SUCCESS -> Toast.makeText(ctx, "Zalnevio atualizado", Toast.LENGTH_LONG).show()
            else -> Toast.makeText(ctx, "instalação: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "falhou"}", Toast.LENGTH_LONG).show()
        }
    }
}
