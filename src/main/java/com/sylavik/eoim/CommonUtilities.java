/*
 * Holds the server endpoint URLs and fixed values that the activities share as package-private
 * constants. The agenda and messages screens build their request queries on top of these.
 */
package com.sylavik.eoim;

/**
 * URLs i constants compartides de l'aplicació.
 */
public final class CommonUtilities {

    // Server registration url
    static final String SERVER_URL = "https://www.school-portal.example/app_escoles/register.php";

    static final String XML_URL = "https://www.school-portal.example/app_escoles/xml_notificacionsHTML.php";

    /**
     * The agenda screen appends usu_pk, tel and txt_search to this.
     */
    static final String XML_AGENDA_URL = "https://www.school-portal.example/app_eoim/xml_agenda.php";

    /**
     * The messages screen appends id and tel to this.
     */
    static final String XML_ENVIATS = "https://www.school-portal.example/app_eoim/xml_enviats.php";

    static final String RESPOSTA_URL = "https://www.school-portal.example/app_escoles/resposta.php";

    static final String LLEGIT_URL = "https://www.school-portal.example/app_escoles/llegit.php";

    static final String URL_GETDADES = "https://www.school-portal.example/app_comunicapp/getDades.php";

    // Agafem el PK de l'usuari
    static final String USU_PK = "658";

    static final String TITOL_NOTIFICACIONS="Notificacions Escola";

}
