package pl.peltanor.navi

import java.io.IOException

/** Sesja wygasła — użytkownik musi zalogować się ponownie. */
class UnauthorizedException : IOException("Sesja wygasła — zaloguj się ponownie")
