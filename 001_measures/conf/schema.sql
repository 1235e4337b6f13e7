-- Schema of the hydrometry service (PostgreSQL): every table and function that the service's SQL uses.

-- Stations, their links, user rights, towns
CREATE TABLE communes (
    code varchar PRIMARY KEY,
    nom varchar
);

CREATE FUNCTION gettownname(code varchar) RETURNS varchar
    AS $$ SELECT nom FROM communes WHERE communes.code = $1 $$ LANGUAGE sql STABLE;

CREATE TABLE stations_hydro (
    codestation integer PRIMARY KEY,
    codehydro text,
    nom text,
    typestation integer,
    codecommune varchar,
    x double precision,
    y double precision,
    typeprojection integer,
    codebassinversant double precision,
    codecontact integer,
    commentaire text,
    datemaj timestamp,
    loginmaj varchar
);

CREATE TABLE stations_hydro_points (
    codestation integer NOT NULL,
    codepoint integer NOT NULL,
    typeid integer,
    identifiant integer,
    nom varchar,
    typepoint integer,
    PRIMARY KEY (codestation, codepoint)
);

CREATE TABLE cms_modeles_stations (
    typesite integer,
    datatypeid double precision
);

CREATE TABLE cms_valeurs_stations (
    typesite integer,
    datatypeid double precision
);

CREATE TABLE hydro_carte_situation (
    typeid integer
);

-- A user's rights on the stations of a type: a null module stands for every module, a null codestation for every station.
CREATE TABLE utilisateurs_stations (
    login varchar NOT NULL,
    typestation varchar NOT NULL,
    module varchar,
    codestation integer
);

-- Contributor links of the stations of every type (typestation 'HYDROMETRY' for the hydrometric stations).
CREATE TABLE stations_intervenants (
    typestation varchar NOT NULL,
    codestation integer NOT NULL,
    codeintervenant integer NOT NULL
);

CREATE TABLE stations_hydro_reseaux (
    codestation integer NOT NULL,
    codereseau integer NOT NULL
);

CREATE TABLE stations_hydro_masses_eau (
    codestation double precision NOT NULL,
    code_me varchar NOT NULL,
    type double precision NOT NULL
);

-- Consultation statistics written by fr.belrabex.rabbitmq.util.StatUtil.createStat
CREATE TABLE statistiques (
    id serial PRIMARY KEY,
    login varchar NOT NULL,
    eventtype varchar NOT NULL,
    module varchar NOT NULL,
    platform varchar,
    value text,
    statdate timestamp NOT NULL
);

-- Chronic measures of the hydrometric stations, their copies, data type settings, module settings
CREATE TABLE chroniques_hydro (
    codestation integer NOT NULL,
    typeid integer NOT NULL,
    datemesure timestamp NOT NULL,
    codepoint integer NOT NULL,
    valeurmesure double precision,
    valeurmesurecorrigee double precision,
    valeurngf double precision,
    valeurngfcorrigee double precision,
    modemesure integer,
    statutmesure integer,
    qualificationmesure integer,
    naturemesure integer,
    pointinitial integer,
    coderesponsablevalidation integer,
    codegestionnaire integer,
    codeproducteur integer,
    jobexecutionid integer,
    datecreation timestamp,
    datemaj timestamp,
    loginmaj varchar,
    PRIMARY KEY (codestation, typeid, codepoint, datemesure)
);

CREATE TABLE chroniques_hydro_suppr (LIKE chroniques_hydro);

CREATE TABLE chroniques_hydro_calcul (LIKE chroniques_hydro);

-- data types of a project (also read by the stations' DataTypeDao)
CREATE TABLE parametrage_data (
    id integer NOT NULL,
    projet varchar NOT NULL,
    nom varchar,
    unite varchar,
    seuilraz double precision,
    nombresdecimales integer,
    commentaire text,
    affichage boolean,
    ordre integer,
    couleur varchar,
    typetrait varchar,
    epaisseurtrait integer,
    typegraphique varchar,
    cumul boolean,
    valeurmin double precision,
    valeurmax double precision,
    datemaj timestamp,
    loginmaj varchar,
    PRIMARY KEY (id, projet)
);

-- SieauParametersDao
CREATE TABLE parametres_sieau (
    parametre varchar NOT NULL,
    module varchar NOT NULL,
    valeur varchar,
    PRIMARY KEY (parametre, module)
);

-- Thresholds and chart options of the stations
CREATE TABLE stations_hydro_seuils (
    codestation integer NOT NULL,
    typestation varchar NOT NULL,
    type varchar,
    nom varchar,
    valeur double precision,
    couleur varchar
);

CREATE TABLE stations_hydro_options_graphique (
    codestation integer NOT NULL,
    typedonnee integer NOT NULL,
    minimum double precision,
    maximum double precision,
    intervalle double precision,
    PRIMARY KEY (codestation, typedonnee)
);

-- IAEau models, predicted measures and their performances
CREATE TABLE station_hydro_modeles (
    idmodele integer PRIMARY KEY,
    codestation integer NOT NULL,
    typestation varchar NOT NULL,
    typeid integer NOT NULL,
    nom varchar,
    typemodele varchar,
    horizon integer,
    jobid integer,
    loginmaj varchar,
    datemaj timestamp
);

CREATE TABLE station_hydro_mesures_pred (
    codestation integer NOT NULL,
    typestation varchar NOT NULL,
    typeid integer NOT NULL,
    idmodele integer,
    source varchar NOT NULL,
    datesimulation timestamp NOT NULL,
    datemesure timestamp NOT NULL,
    horizon integer NOT NULL,
    valeur double precision
);

CREATE TABLE station_hydro_pred_perfs (
    codestation integer NOT NULL,
    typestation varchar NOT NULL,
    typeid integer NOT NULL,
    idmodele integer,
    source varchar,
    nomperf varchar NOT NULL,
    valeurperf double precision NOT NULL
);

-- Observations, SANDRE labels, tide gauge data
CREATE TABLE hydro_observations (
    id serial PRIMARY KEY,
    codestation integer NOT NULL,
    dateobservation timestamp NOT NULL,
    typeobservation integer NOT NULL,
    codeobservation integer NOT NULL,
    idevent integer,
    loginmaj varchar,
    datemaj timestamp
);

CREATE TABLE codes_sandre (
    code varchar NOT NULL,
    valeur integer NOT NULL,
    libelle varchar,
    PRIMARY KEY (code, valeur)
);

CREATE FUNCTION getsandrelabel(code text, value integer) RETURNS text AS $$
    SELECT libelle FROM codes_sandre WHERE codes_sandre.code = $1 AND codes_sandre.valeur = $2
$$ LANGUAGE sql STABLE;

CREATE TABLE hydro_maregraphe (
    codestation integer NOT NULL,
    datemesure timestamp NOT NULL,
    valeur double precision NOT NULL,
    PRIMARY KEY (codestation, datemesure)
);

-- Hydrological events and campaigns
CREATE TABLE evenements_hydro (
    codestation integer NOT NULL,
    numero integer NOT NULL,
    dateevenement timestamp,
    datefin timestamp,
    volt double precision,
    commentaires text,
    chgtpiles boolean,
    graphique boolean,
    exportbanque boolean,
    type varchar(50),
    probleme text,
    solution text,
    heureevenement timestamp,
    razstation boolean,
    valeurcalee double precision,
    temperaturesonde double precision,
    temperaturecentrale double precision,
    codecontact integer,
    ns double precision,
    nc double precision,
    datecloture timestamp,
    codecampagne integer,
    loginmaj varchar(100),
    datemaj timestamp,
    PRIMARY KEY (codestation, numero)
);

CREATE TABLE campagnes (
    codecampagne integer PRIMARY KEY,
    codeintervenant varchar(50),
    loginmaj varchar(100)
);

CREATE TABLE campagnes_sites (
    codecampagne integer NOT NULL,
    codesite integer NOT NULL,
    PRIMARY KEY (codecampagne, codesite)
);

CREATE TABLE utilisateurs (
    login varchar(100) PRIMARY KEY,
    isadmin varchar(1) NOT NULL DEFAULT '0',
    codeintervenant integer
);
